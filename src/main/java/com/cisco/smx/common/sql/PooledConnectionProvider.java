package com.cisco.smx.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pooled implementation of the sql connection provider.
 */
public class PooledConnectionProvider implements ISQLConnectionProvider {

	private IConnectionPool connectionPool = null;

	/**
	 * 
	 * @param connectionPool
	 *            pool the connections are taken from.
	 */
	public PooledConnectionProvider(IConnectionPool connectionPool) {
		// The pool is not checked for null; a null pool fails on the first getConnection.
		this.connectionPool = connectionPool;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connectionPool.getPooledConnection();
	}
}

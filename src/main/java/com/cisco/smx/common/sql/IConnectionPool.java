/*
 * Contract for obtaining pooled JDBC connections and closing the pooled ones.
 */
package com.cisco.smx.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionPool {
	public Connection getPooledConnection() throws SQLException;

	public void closeAllPooledConnections();
}

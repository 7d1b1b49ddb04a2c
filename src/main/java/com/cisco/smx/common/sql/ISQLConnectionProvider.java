package com.cisco.smx.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * interface to provide ability to obtain a sql connection.
 *
 */
public interface ISQLConnectionProvider {
	/**
	 * Each call may return a new or a pooled connection, depending on the implementation.
	 */
	public Connection getConnection() throws SQLException;
	
}

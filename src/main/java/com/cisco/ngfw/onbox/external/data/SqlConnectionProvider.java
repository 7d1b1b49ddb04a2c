/*
 * Implements ISQLConnectionProvider by returning whatever Connection its package-visible field
 * holds, without opening or checking a connection itself.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.smx.common.sql.ISQLConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlConnectionProvider implements ISQLConnectionProvider {

    /**
     * Package-private; no constructor or setter in this class assigns it.
     */
    Connection conn;

    public SqlConnectionProvider() {

    }

    @Override
    public Connection getConnection() throws SQLException {
        return conn;
    }

}

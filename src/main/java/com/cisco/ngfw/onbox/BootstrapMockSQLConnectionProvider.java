package com.cisco.ngfw.onbox;

import com.cisco.smx.common.sql.ISQLConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

/**
 *
 * Placeholder connection provider used during bootstrapping; it never supplies a connection.
 */
public class BootstrapMockSQLConnectionProvider implements ISQLConnectionProvider {
    @Override
    public Connection getConnection() throws SQLException {
        // Callers always receive null here, so anything using this provider must handle a missing
        // connection.
        return null;
    }
}

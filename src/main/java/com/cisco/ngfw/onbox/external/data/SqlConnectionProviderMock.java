/*
 * Implements ISQLConnectionProvider for mock setups; getConnection always returns null, so callers
 * receive no database connection from it.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.smx.common.sql.ISQLConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlConnectionProviderMock implements ISQLConnectionProvider {

    public SqlConnectionProviderMock() {

    }

    @Override
    public Connection getConnection() throws SQLException {
        return null;
    }

}

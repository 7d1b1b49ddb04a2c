/*
 * Supplies JDBC connections on demand, reporting failures as SQLException.
 */
package com.cisco.ngfw.onbox.external.data;

import java.sql.Connection;
import java.sql.SQLException;

public interface SqlConnectionSupplier {

    Connection getConnection() throws SQLException;
}

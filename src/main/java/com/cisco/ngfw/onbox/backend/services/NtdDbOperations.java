/*
 * Wraps base database operations around a private NtdDbDataSource, built per instance from a
 * directory and file name, and returns it through the getDbDataSource override.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;

public class NtdDbOperations extends BaseDbOperations {
    private NtdDbDataSource dbDataSource;

    @Override
    protected DbDataSource getDbDataSource() {
        return dbDataSource;
    }

    public NtdDbOperations(String dbLocation, String ntdDbFileName) {
        this.dbDataSource = new NtdDbDataSource(dbLocation, ntdDbFileName);
    }

}

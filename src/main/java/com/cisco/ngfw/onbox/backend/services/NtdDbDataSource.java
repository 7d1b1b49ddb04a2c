/*
 * Supplies the database file path for a single-connection data source by joining the given
 * directory and file name with java.io.File, as in dir/ntd.db.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SingleConnectionDbDataSource;

import java.io.File;

public class NtdDbDataSource extends SingleConnectionDbDataSource {
    private String dbLocation;
    private String ntdDbFileName;

    @Override
    public String getDbFileLocation() {
        return new File(dbLocation, ntdDbFileName).getPath();
    }

    public NtdDbDataSource(String dbLocation, String ntdDbFileName) {
        this.dbLocation = dbLocation;
        this.ntdDbFileName = ntdDbFileName;
    }

}

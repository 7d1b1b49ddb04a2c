/*
 * Stands in for SnortDbDataSource under the test profile, pointing both database files at /tmp.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.utils.UUIDUtils;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class SnortDbDataSourceMock extends SnortDbDataSource implements TemporaryWalDatabaseCleaner {
    /**
     * A fresh UUID suffix for each instance keeps the files of separate instances apart.
     */
    private final String fileName = this.getClass().getSimpleName() + UUIDUtils.generateUuid();
    private final String lspDbFileName = this.getClass().getSimpleName() + "ntd" + UUIDUtils.generateUuid();

    @Override
    public String getDbFileLocation() {
        return "/tmp/" + fileName;
    }

    @Override
    public String getLspDbFileLocation() {
        return "/tmp/" + lspDbFileName;
    }
}

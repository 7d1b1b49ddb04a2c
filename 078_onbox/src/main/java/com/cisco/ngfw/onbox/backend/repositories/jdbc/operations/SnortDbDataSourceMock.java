/*
 * Under the test profile, gives each instance its own uniquely named database file in /tmp, which
 * is deleted with its WAL side files on shutdown.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.utils.UUIDUtils;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class SnortDbDataSourceMock extends SnortDbDataSource implements TemporaryWalDatabaseCleaner {

    private final String fileName = this.getClass().getSimpleName() + UUIDUtils.generateUuid();

    @Override
    public String getDbFileLocation() {
        return "/tmp/" + fileName;
    }

}

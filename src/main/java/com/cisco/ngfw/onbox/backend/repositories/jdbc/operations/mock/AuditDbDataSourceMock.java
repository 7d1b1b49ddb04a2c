/*
 * Test-profile audit database source whose database file lives under /tmp, named from this class's
 * simple name plus a UUID generated once per instance.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.TemporaryWalDatabaseCleaner;
import com.cisco.ngfw.utils.UUIDUtils;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class AuditDbDataSourceMock extends AuditDbDataSource implements TemporaryWalDatabaseCleaner {

    /**
     * Fixed at construction, so every getDbFileLocation call on one instance returns the same
     * path, while separate instances get different UUID suffixes.
     */
    private final String fileName = this.getClass().getSimpleName() + UUIDUtils.generateUuid();

    @Override
    public String getDbFileLocation() {
        return "/tmp/" + fileName;
    }
}

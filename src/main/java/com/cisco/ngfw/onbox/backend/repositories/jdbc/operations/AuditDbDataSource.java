/*
 * Supplies the audit database file path to the single-connection data source base, in every Spring
 * profile except test. The path is built from two required properties.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link SingleConnectionDbDataSource} that
 * provides connections to the audit database
 */
@Component
@Profile("!test")
public class AuditDbDataSource extends SingleConnectionDbDataSource {

    @Value("${auditEvents.location}")
    private String auditDbLocation;

    @Value("${auditEvents.file}")
    private String auditDbFileName;

    @Override
    public String getDbFileLocation() {
        // Joins directory and file name with the platform separator. For example, location "/a/b"
        // and file "x.db" yield "/a/b/x.db".
        return new File(auditDbLocation, auditDbFileName).getPath();
    }
}

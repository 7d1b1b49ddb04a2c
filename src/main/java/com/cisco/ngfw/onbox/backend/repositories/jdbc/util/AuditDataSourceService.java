/*
 * Backs the audit store with an SQLite file whose directory and name come from the
 * auditEvents.location and auditEvents.file properties. init makes the directory, then builds the
 * template once and creates the schema; later getTemplate calls reuse that template.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuditDataSourceService extends AbstractAuditDataSourceService {

    private static final Logger logger = LoggerFactory.getLogger(AuditDataSourceService.class);



    @Value("${auditEvents.location}")
    private String auditDbLocation;

    @Value("${auditEvents.file}")
    private String auditDbFileName;

    @Override
    public void init() {
        logger.info("AuditDataSourceService Init");

        // The directory must exist before the connection opens the file, since SQLite does not
        // create missing directories; a failure here is only logged and init goes on.
        createDirectoryForDbIfNotExists(auditDbLocation);

        JdbcTemplate template = getTemplate();
        populateDB(template);

        logger.info("End of AuditDataSourceService Init");
    }

    @Override
    protected String getDbUrl() {
        File dbFile = new File(auditDbLocation, auditDbFileName);
        // Example: location dir and file a.db give "jdbc:sqlite:dir/a.db" where the path separator
        // is /.
        return String.format("%s:%s", JDBC_SQLITE, dbFile.getPath());
    }

    @Override
    public JdbcTemplate getTemplate() {
        if (template == null) {
            template = createTemplate();
        }
        return template;
    }

    private void createDirectoryForDbIfNotExists(String auditDbLocation) {
        File location = new File(auditDbLocation);
        try {
            logger.info("Creating db directory at {}", auditDbLocation);
            Files.createDirectories(location.toPath());
            logger.info("Finished creating db directory at {}", auditDbLocation);

        } catch (IOException e) {
            logger.error("Failed to create directories for the database.", e);
        }
    }

    @Override
    public void dropDB() {
        logger.info("Start of drop table audit events");

        File location = new File(auditDbLocation);
        // Only the directory is checked; when it is missing, no template is built, so no
        // connection is opened.
        if(location.exists()) {
            JdbcTemplate template = getTemplate();
            dropAuditEventsTable(template);
        }
        logger.info("Finished drop table audit events");

    }

}

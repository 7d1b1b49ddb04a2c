/*
 * Writes a properties file at the configured smart agent location, holding empty virtual_acct,
 * registration and authorization entries, unless something already exists at that path. The path
 * comes from the smartAgent.conf.location property injected by Spring. bootstrapEntities ignores
 * its delta flag and delegates to createSmartAgentConfFile, which is protected so subclasses can
 * call or override it. Write failures are logged, not thrown.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class creates the smart agent config file at the required location.
 */

@Component
public class SmartAgentConnectionBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String VIRTUAL_ACCT = "virtual_acct";
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";

    @Value("${smartAgent.conf.location}")
    private String smartAgentConfFileLocation;

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        createSmartAgentConfFile();
    }

    /**
     * Create Smart Agent Configuration File here after checking if it doesn't exist already at configuration location.
     * This file stores empty registration, authorization and virtual account entries.
     */
    protected void createSmartAgentConfFile() {
        Path smartAgentFilePath = Paths.get(smartAgentConfFileLocation);
        // With NOFOLLOW_LINKS, a symbolic link at the path, even a dangling one, counts as
        // existing, so no file is written over it.
        if (Files.notExists(smartAgentFilePath, LinkOption.NOFOLLOW_LINKS)) {
            Properties smartAgentProperty = new Properties();
            try (OutputStream outputStream = new FileOutputStream(smartAgentConfFileLocation)) {
                smartAgentProperty.setProperty(VIRTUAL_ACCT, "");
                smartAgentProperty.setProperty(REGISTRATION, "");
                smartAgentProperty.setProperty(AUTHORIZATION, "");
                // A null comment still writes the timestamp comment line that Properties.store
                // always adds, followed by the three keys with empty values.
                smartAgentProperty.store(outputStream, null);
                LOGGER.info("Created a new smart Agent config file.");
            } catch (IOException e) {
                // If the failure comes after the stream opened, whatever was written stays at the
                // path, and because the path then exists, later runs will not recreate the file.
                LOGGER.error("Exception occurred when creating and writing to file" + e.getMessage());
            }
        }
    }
}

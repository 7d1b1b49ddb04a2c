package com.cisco.ngfw.onbox.backend.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains method to get working data source.
 */
public interface DbDataSource {
    Logger LOGGER = LoggerFactory.getLogger(DbDataSource.class);

    /**
     * Gets the data source for the database
     */
    DataSource getDataSource();

    /**
     * @return The location of the local database file.
     */
    String getDbFileLocation();

    /**
     * Creates the database's directory if it does not exist
     */
    default void createDirectoryForDbIfNotExists() {
        // The configured location is the database file itself; only its parent directory is
        // created, never the file.
        final File location = new File(getDbFileLocation());

        try {
            if (!location.exists()) {
                LOGGER.info("Creating DB directory at {}", location.getPath());

                // A bare file name has no parent, in which case nothing is created.
                Path parentDir = location.toPath().getParent();
                if (null != parentDir && !parentDir.toFile().exists()) {
                    Files.createDirectories(parentDir);
                }
                LOGGER.info("Finished creating DB directory at {}", location.getParent());
            }
        } catch (InvalidPathException e) {
            LOGGER.error("Invalid file path({}), ignore if expected", e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Failed to create directories for the database.", e);
        }
    }

}

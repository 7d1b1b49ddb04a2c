/*
 * Prepares the SQLite store that holds CLI commands for deployment, as a phase-0 bootstrap
 * component. A full bootstrap deletes the old DB with its content and indexes, then initializes
 * the tables and indices. A delta bootstrap keeps the stored commands and only runs the
 * initialization. CliCommandDbOperations is also the type the periodic vacuum calls.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbSchemaManager;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "CliCommandBootstrap", description = "Setting up CLI command store for Deployment", phase = 0)
public class CliCommandBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(CliCommandBootstrap.class);

    private final CliCommandDbSchemaManager dbSchemaManager;
    private final CliCommandDbOperations dbOperations;

    @Autowired
    public CliCommandBootstrap(final CliCommandDbSchemaManager dbSchemaManager,
                               final CliCommandDbOperations dbOperations) {
        this.dbSchemaManager = dbSchemaManager;
        this.dbOperations = dbOperations;
    }

    @Override
    public void bootstrapEntities(final boolean deltaBootstrap) throws NGFWApplicationException {
        // The delete has to finish before initialization; otherwise the schema would be set up on
        // the old DB.
        if (!deltaBootstrap) {
            LOGGER.info("Removing an old DB for CLI commands with all content and indexes");

            this.dbOperations.deleteDb();

            LOGGER.info("Successfully removed the old DB for CLI commands");
        }

        LOGGER.info("Initializing a SQLite DB for CLI commands");

        this.dbSchemaManager.initializeTablesAndIndices();

        LOGGER.info("Successfully initialized the DB for CLI commands");
    }
}

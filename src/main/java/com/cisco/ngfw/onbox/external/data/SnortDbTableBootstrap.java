/*
 * Prepares the SQLite database that Snort deployment uses, as a bootstrap step in phase 0. A full
 * bootstrap first deletes the existing database through the operations object, then both full and
 * delta runs have the schema manager create tables and indices. The deletion must come before
 * initialization so that a full run rebuilds the schema on an empty store.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbSchemaManager;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Boostrap operation for tables in Snort DB
 */
@BootstrapComponent(name = "SnortDbTableBootstrap", description = "Setting up Snort store for Deployment",
        immediate = true, phase = 0)
public class SnortDbTableBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnortDbTableBootstrap.class);
    private SnortDbOperations dbOperations;
    private SnortDbSchemaManager snortDbSchemaManager;

    @Autowired
    public SnortDbTableBootstrap(SnortDbOperations dbOperations, SnortDbSchemaManager snortDbSchemaManager){
        this.dbOperations = dbOperations;
        this.snortDbSchemaManager = snortDbSchemaManager;
    }

    @Override
    public void bootstrapEntities(boolean isDeltaBootstrap) throws NGFWApplicationException {
        // On a full bootstrap, remove the existing DB, if any
        if (!isDeltaBootstrap) {
            LOGGER.info("Removing an old DB for Snort with all content and indexes");
            // Drops all content and indexes, so nothing from an earlier deployment survives a full
            // bootstrap.
            dbOperations.deleteDb();
            LOGGER.info("Successfully removed the old DB for Snort");
        }

        LOGGER.info("Initializing a SQLite DB for Snort");
        // Runs on both paths, after any deletion, so a full run always ends with freshly created
        // tables.
        this.snortDbSchemaManager.initializeTablesAndIndices();
        LOGGER.info("Successfully initialized the DB for Snort ");
    }
}

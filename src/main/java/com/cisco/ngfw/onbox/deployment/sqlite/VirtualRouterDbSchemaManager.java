/*
 * Creates and drops the table that maps each virtual router to its interfaces in the Snort
 * database, through SnortDbOperations. Spring loads it only when the test profile is not active;
 * under that profile the subclass takes its place.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeploymentDbSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * This class creates and drops the NGFW_VRF_INTERFACE_DATA table in the Snort database.
 */
@Component
@Profile("!test")
public class VirtualRouterDbSchemaManager implements DeploymentDbSchemaManager {

    private static final String VIRTUAL_ROUTER_SNORT_DB_NAME = "NGFW_VRF_INTERFACE_DATA";
    /**
     * Passed verbatim to createTable; the order name, UUID, comma-joined interface UUIDs matches
     * the mapper's insert.
     */
    private static final String VIRTUAL_ROUTER_SNORT_DB_COLUMNS = "VRF_NAME TEXT NOT NULL," +
                                                                  "UUID TEXT NOT NULL," +
                                                                  "INTERFACES TEXT NOT NULL";

    /**
     * Protected so the test subclass can call deleteDb on it.
     */
    protected final SnortDbOperations dbOperations;

    @Autowired
    public VirtualRouterDbSchemaManager(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public void initializeTablesAndIndices() {
        dbOperations.createTable(VIRTUAL_ROUTER_SNORT_DB_NAME,
                VIRTUAL_ROUTER_SNORT_DB_COLUMNS);
    }

    @Override
    public void dropTablesAndIndices() {
        // Drops this one table only.
        dbOperations.dropTables(Collections.singletonList(VIRTUAL_ROUTER_SNORT_DB_NAME));
    }
}

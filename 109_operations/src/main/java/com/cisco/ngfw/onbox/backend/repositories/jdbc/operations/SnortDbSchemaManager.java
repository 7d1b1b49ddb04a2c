/*
 * Creates and drops the Snort SQLite tables through the injected SnortDbOperations, taking every
 * table name and column string from SnortConstants. Both methods cover the same nine tables, so a
 * table added to SnortConstants needs an entry in each method to be both created and dropped.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import java.util.List;

import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean only when the test profile is inactive.
 */
@Component
@Profile("!test")
public class SnortDbSchemaManager implements DeploymentDbSchemaManager {

    protected final SnortDbOperations dbOperations;

    @Autowired
    public SnortDbSchemaManager(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Issues one createTable call per table in a fixed order, each pairing a table name with its
     * matching column string; what happens when a table already exists is decided by createTable.
     */
    public void initializeTablesAndIndices() {

        dbOperations.createTable(SnortConstants.POLICIES_TABLE_NAME,                    SnortConstants.POLICIES_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.OBJECTS_TABLE_NAME,                     SnortConstants.OBJECTS_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.RAW_DATA_TABLE_NAME,                    SnortConstants.RAW_DATA_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.REVISIONS_TABLE_NAME,                   SnortConstants.REVISIONS_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.POLICY_OBJECT_INFO_TABLE_NAME,          SnortConstants.POLICY_OBJECT_INFO_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.POLICY_OBJECT_MAP_TABLE_NAME,           SnortConstants.POLICY_OBJECT_MAP_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.IPS_RULE_TABLE_NAME,                    SnortConstants.IPS_RULE_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.SSL_RULE_TABLE_NAME,                    SnortConstants.SSL_RULE_TABLE_COLUMNS);
        dbOperations.createTable(SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME,SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_COLUMNS);
    }

    public void dropTablesAndIndices() {

        // Lists the same nine names as the create method and hands them to dropTables as one list
        // rather than dropping them one by one.
        List<String> tablesToDrop = Lists.asList(SnortConstants.POLICIES_TABLE_NAME, SnortConstants.OBJECTS_TABLE_NAME,
                SnortConstants.RAW_DATA_TABLE_NAME, SnortConstants.REVISIONS_TABLE_NAME, SnortConstants.POLICY_OBJECT_INFO_TABLE_NAME,
                SnortConstants.POLICY_OBJECT_MAP_TABLE_NAME, SnortConstants.IPS_RULE_TABLE_NAME, SnortConstants.SSL_RULE_TABLE_NAME,
                SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME);
        dbOperations.dropTables(tablesToDrop);
    }
}

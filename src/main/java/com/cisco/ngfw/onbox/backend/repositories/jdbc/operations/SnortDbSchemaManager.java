/*
 * Creates and drops the nine committed snort tables through the snort database operations, pairing
 * each name with its columns from the constants. The deployment handler calls drop and then
 * initialize on discard when no DEPLOYED_ tables exist, which rebuilds the committed tables empty.
 * Under the test profile the subclass runs initialization right after construction instead.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.IPS_RULE_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.IPS_RULE_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.OBJECTS_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.OBJECTS_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICIES_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICIES_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICY_OBJECT_INFO_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICY_OBJECT_INFO_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICY_OBJECT_MAP_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.POLICY_OBJECT_MAP_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.RAW_DATA_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.RAW_DATA_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.REVISIONS_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.REVISIONS_TABLE_NAME;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.SSL_RULE_TABLE_COLUMNS;
import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.SSL_RULE_TABLE_NAME;

import java.util.List;

import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class SnortDbSchemaManager implements DeploymentDbSchemaManager {

    /**
     * Protected so the test subclass works through the same operations and therefore the same
     * database file.
     */
    protected final SnortDbOperations dbOperations;

    @Autowired
    public SnortDbSchemaManager(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Creates one table per call in a fixed order. Only tables are created; the column lists
     * declare primary keys but no separate indices. A table added here must also be added to
     * dropTablesAndIndices, so that the drop-then-create rebuild on discard covers it.
     */
    public void initializeTablesAndIndices() {
        dbOperations.createTable(POLICIES_TABLE_NAME, POLICIES_TABLE_COLUMNS);
        dbOperations.createTable(OBJECTS_TABLE_NAME, OBJECTS_TABLE_COLUMNS);
        dbOperations.createTable(RAW_DATA_TABLE_NAME, RAW_DATA_TABLE_COLUMNS);
        dbOperations.createTable(REVISIONS_TABLE_NAME, REVISIONS_TABLE_COLUMNS);
        dbOperations.createTable(POLICY_OBJECT_INFO_TABLE_NAME, POLICY_OBJECT_INFO_TABLE_COLUMNS);
        dbOperations.createTable(POLICY_OBJECT_MAP_TABLE_NAME, POLICY_OBJECT_MAP_TABLE_COLUMNS);
        dbOperations.createTable(IPS_RULE_TABLE_NAME, IPS_RULE_TABLE_COLUMNS);
        dbOperations.createTable(SSL_RULE_TABLE_NAME, SSL_RULE_TABLE_COLUMNS);
        dbOperations.createTable(INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME, INTERFACE_UUID_ZONE_UUID_MAP_TABLE_COLUMNS);
    }

    /**
     * Drops the same nine tables with a single dropTables call. DEPLOYING_ and DEPLOYED_ copies
     * are not in the list, so they survive this call.
     */
    public void dropTablesAndIndices() {
        List<String> tablesToDrop = Lists.asList(
                POLICIES_TABLE_NAME,
                OBJECTS_TABLE_NAME,
                RAW_DATA_TABLE_NAME,
                REVISIONS_TABLE_NAME,
                POLICY_OBJECT_INFO_TABLE_NAME,
                POLICY_OBJECT_MAP_TABLE_NAME,
                IPS_RULE_TABLE_NAME,
                SSL_RULE_TABLE_NAME,
                INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME
        );
        dbOperations.dropTables(tablesToDrop);
    }

}

/*
 * Defines the audit database schema and creates it through AuditDbOperations, outside the test
 * profile. Initialization builds the auditevents table with four single-column indexes, then the
 * entitychanges table with an index on its id. Each index is created after its table. Dropping
 * hands only the auditevents table to dropTables.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbSchemaManager;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link DbSchemaManager} which initialize the schema
 * for the audit database
 *
 */
@Component
@Profile("!test")
public class AuditDbSchemaManager implements DbSchemaManager {
    private static final String AUDIT_EVENTS_TABLE_NAME = "auditevents";
    private static final String ENTITY_CHANGES_TABLE_NAME = "entitychanges";

    /**
     * Column list spliced into the table creation; id is the primary key, so two events cannot
     * share an id. timestamp is stored as an INTEGER and is the only indexed column that is NOT
     * NULL.
     */
    private static final String AUDIT_EVENTS_TABLE_COLUMNS =
            "id TEXT NOT NULL, " +
                    "event_kind TEXT NOT NULL, " +
                    "event_class TEXT NOT NULL, " +
                    "timestamp INTEGER NOT NULL, " +
                    "username TEXT NULL, " +
                    "source_ip TEXT NULL, " +
                    "entity_id TEXT NULL, " +
                    "entity_name TEXT NULL, " +
                    "entity_kind TEXT NULL, " +
                    "json_payload TEXT NULL, " +
                    "PRIMARY KEY (id)";

    /**
     * Each index name pairs with the column of the same prefix, for example timestamp_i on
     * timestamp. The four indexes cover timestamp and the entity id, name and kind columns of
     * auditevents.
     */
    private static final String TIMESTAMP_COLUMN_NAME = "timestamp";
    private static final String TIMESTAMP_INDEX_NAME = "timestamp_i";
    private static final String ENTITY_ID_COLUMN_NAME = "entity_id";
    private static final String ENTITY_ID_INDEX_NAME = "entity_id_i";
    private static final String ENTITY_NAME_COLUMN_NAME = "entity_name";
    private static final String ENTITY_NAME_INDEX_NAME = "entity_name_i";
    private static final String ENTITY_KIND_COLUMN_NAME = "entity_kind";
    private static final String ENTITY_KIND_INDEX_NAME = "entity_kind_i";

    private static final String ENTITY_CHANGES_UUID_INDEX_NAME = "entitychanges_uuid_uindex";
    private static final String ENTITY_CHANGES_UUID_COLUMN_NAME = "id";

    /**
     * Column list for entitychanges. audit_event_id is a required text column that names its audit
     * event, but no foreign key or index is declared on it. type and entity_type must be present,
     * while the references and values columns may be null.
     */
    private static final String ENTITY_CHANGES_TABLE_COLUMNS =
            "id TEXT PRIMARY KEY NOT NULL, " +
                    "audit_event_id TEXT NOT NULL, " +
                    "entity_id TEXT, " +
                    "entity_type TEXT NOT NULL, " +
                    "entity_name TEXT, " +
                    "type TEXT NOT NULL, " +
                    "references_added TEXT, " +
                    "references_deleted TEXT, " +
                    "values_added TEXT, " +
                    "values_deleted TEXT, " +
                    "values_updated TEXT, " +
                    "map_updated TEXT";

    private AuditDbOperations dbOperations;

    @Autowired
    public AuditDbSchemaManager(AuditDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public void initializeTablesAndIndices() {
        // The table must exist before indexes can be built on it, which is why the four
        // createIndex calls follow this line.
        dbOperations.createTable(AUDIT_EVENTS_TABLE_NAME, AUDIT_EVENTS_TABLE_COLUMNS);
        dbOperations.createIndex(TIMESTAMP_INDEX_NAME, AUDIT_EVENTS_TABLE_NAME, TIMESTAMP_COLUMN_NAME);
        dbOperations.createIndex(ENTITY_ID_INDEX_NAME, AUDIT_EVENTS_TABLE_NAME, ENTITY_ID_COLUMN_NAME);
        dbOperations.createIndex(ENTITY_NAME_INDEX_NAME, AUDIT_EVENTS_TABLE_NAME, ENTITY_NAME_COLUMN_NAME);
        dbOperations.createIndex(ENTITY_KIND_INDEX_NAME, AUDIT_EVENTS_TABLE_NAME, ENTITY_KIND_COLUMN_NAME);

        dbOperations.createTable(ENTITY_CHANGES_TABLE_NAME, ENTITY_CHANGES_TABLE_COLUMNS);
        // Indexes the id column of entitychanges, which is also declared PRIMARY KEY in
        // ENTITY_CHANGES_TABLE_COLUMNS.
        dbOperations.createIndex(ENTITY_CHANGES_UUID_INDEX_NAME, ENTITY_CHANGES_TABLE_NAME, ENTITY_CHANGES_UUID_COLUMN_NAME);
    }

    @Override
    public void dropTablesAndIndices() {
        // Only auditevents is passed here; entitychanges is not in the list.
        dbOperations.dropTables(Collections.singletonList(AUDIT_EVENTS_TABLE_NAME));
    }
}

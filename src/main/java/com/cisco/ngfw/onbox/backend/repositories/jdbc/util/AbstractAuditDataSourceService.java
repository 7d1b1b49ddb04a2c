/*
 * Owns the SQLite schema for audit events and entity changes and the way a JdbcTemplate is built
 * for it, leaving the database URL to subclasses. createTemplate opens one SQLite connection, sets
 * a busy timeout on it and returns a new template; populateDB then creates both tables and their
 * indexes. Subclasses keep the template they build in the shared template field.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class AbstractAuditDataSourceService implements DataSourceService {

    protected static final String JDBC_SQLITE = "jdbc:sqlite";

    /**
     * IF NOT EXISTS on every CREATE statement lets populateDB run against an existing database
     * without error or data loss.
     */
    private static final String AUDIT_CONFIG_CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS auditevents (" +
                    "id TEXT NOT NULL, " +
                    Columns.AuditEvent.EVENT_KIND + " TEXT NOT NULL, " +
                    Columns.AuditEvent.EVENT_CLASS + " TEXT NOT NULL, " +
                    Columns.AuditEvent.TIMESTAMP + " INTEGER NOT NULL, " +
                    Columns.AuditEvent.USERNAME + " TEXT NULL, " +
                    Columns.AuditEvent.SOURCE_IP + " TEXT NULL, " +
                    Columns.AuditEvent.ENTITY_ID + " TEXT NULL, " +
                    Columns.AuditEvent.ENTITY_NAME + " TEXT NULL, " +
                    Columns.AuditEvent.ENTITY_KIND + " TEXT NULL, " +
                    Columns.AuditEvent.ENTITY_CLASS + " TEXT NULL, " +
                    Columns.AuditEvent.PAYLOAD + " TEXT NULL, " +
                    "PRIMARY KEY (id))";


    private static final String AUDIT_CONFIG_CREATE_TIMESTAMP_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS timestamp_i ON auditevents(" + Columns.AuditEvent.TIMESTAMP + ");";

    private static final String AUDIT_CONFIG_CREATE_ENTITY_ID_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS entity_id_i ON auditevents(" + Columns.AuditEvent.ENTITY_ID + ");";

    private static final String AUDIT_CONFIG_CREATE_ENTITY_NAME_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS entity_name_i ON auditevents(" + Columns.AuditEvent.ENTITY_NAME + ");";

    private static final String AUDIT_CONFIG_CREATE_ENTITY_KIND_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS entity_kind_i ON auditevents(" + Columns.AuditEvent.ENTITY_KIND + ");";

    private static final String AUDIT_EVENTS_DROP_TABLE_SQL = "DROP TABLE IF EXISTS auditevents;";


    private static final String ENTITY_CHANGES_CONFIG_CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS entitychanges(" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                Columns.AuditEntityChange.AUDIT_EVENT_ID + " TEXT NOT NULL, " +
                Columns.AuditEntityChange.ENTITY_ID + " TEXT, " +
                Columns.AuditEntityChange.ENTITY_TYPE + " TEXT NOT NULL, " +
                Columns.AuditEntityChange.ENTITY_NAME + " TEXT, " +
                Columns.AuditEntityChange.TYPE + " TEXT NOT NULL, " +
                Columns.AuditEntityChange.REFERENCES_ADDED + " TEXT, " +
                Columns.AuditEntityChange.REFERENCES_DELETED + " TEXT, " +
                Columns.AuditEntityChange.VALUES_ADDED + " TEXT, " +
                Columns.AuditEntityChange.VALUES_DELETED + " TEXT, " +
                Columns.AuditEntityChange.VALUES_UPDATED + " TEXT);";

    private static final String ENTITY_CHANGES_CONFIG_CREATE_UUID_INDEX_SQL =
            "CREATE UNIQUE INDEX IF NOT EXISTS entitychanges_uuid_uindex ON entitychanges (id);";

    private static final String ENTITY_CHANGES_DROP_TABLE_SQL = "DROP TABLE IF EXISTS entitychanges;";

    protected JdbcTemplate template;

    /**
     * Each call builds a new template and connection; it does not set the template field.
     */
    protected JdbcTemplate createTemplate() {
        JdbcTemplate template = new JdbcTemplate();
        DataSource dataSource = getDataSource(getDbUrl());
        template.setDataSource(dataSource);
        template.execute("PRAGMA busy_timeout = 10000");
        return template;
    }

    /**
     * Only the auditevents table is dropped; entitychanges and its rows stay.
     */
    public void dropAuditEventsTable(JdbcTemplate template) {
        template.execute(AUDIT_EVENTS_DROP_TABLE_SQL);
    }

    private DataSource getDataSource(String dbUrl) {
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource();
        try {
            // Loading the driver class registers the SQLite JDBC driver; if it is absent, the
            // failure surfaces as ApplicationException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new ApplicationException("GENERAL.unknownError", e);
        }
        dataSource.setUrl(dbUrl);
        dataSource.setAutoCommit(true);
        return dataSource;
    }

    protected void populateDB(JdbcTemplate template)  {

        // The table must exist before its indexes are created, so this statement comes first.
        template.execute(AUDIT_CONFIG_CREATE_TABLE_SQL);

        template.execute(AUDIT_CONFIG_CREATE_TIMESTAMP_INDEX_SQL);
        template.execute(AUDIT_CONFIG_CREATE_ENTITY_ID_INDEX_SQL);
        template.execute(AUDIT_CONFIG_CREATE_ENTITY_NAME_INDEX_SQL);
        template.execute(AUDIT_CONFIG_CREATE_ENTITY_KIND_INDEX_SQL);

        template.execute(ENTITY_CHANGES_CONFIG_CREATE_TABLE_SQL);
        template.execute(ENTITY_CHANGES_CONFIG_CREATE_UUID_INDEX_SQL);
    }

    protected abstract String getDbUrl();
}

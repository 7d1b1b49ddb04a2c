/*
 * Builds and queries a SQLite snapshot database used while converting configurations between model
 * versions. The constructor creates the snapshot_entities, instance_order and meta_info tables and
 * their indexes, then commits. New entity rows and changes to their params or ref_uuids columns
 * are queued as value arrays, one list per kind. Each list is written in one batch through a
 * lazily prepared statement when it reaches entitiesBatchInsertSize, or when its flush method is
 * called. The query methods read only rows that have already been written, except
 * getEntityRowByUuid, which also searches queued inserts; close releases the two update statements
 * before the superclass closes the rest.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.google.common.base.Joiner;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite DB writer for converting configurations between models versions.<br>
 *
 */
public class SqliteDbConverterWriter extends SqliteExportDbWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteDbConverterWriter.class);

    /**
     * One result row of getAllParamsEntriesInsertOrder, holding the row's uuid, its params column
     * decoded into a map, its name and its action.
     */
    public static class UuidParamsEntry {
        public Map<String, String> paramsMap = null;
        public String uuid = null;
        public String name = null;
        public String action = null;
    }

    //
    // Constants
    //
    protected static final String SNAPSHOT_ENTITIES_CREATE_TABLE_NEW =
            "CREATE TABLE IF NOT EXISTS snapshot_entities (uuid TEXT NOT NULL UNIQUE, "
            +"type TEXT NOT_NULL, type_idx INTEGER NOT_NULL, "
            +"action TEXT NULL, state TEXT NULL, json_payload TEXT NULL, ref_uuids TEXT NULL, params TEXT NULL, "
            +"name TEXT NULL, name_lower TEXT NULL, "
            +"PRIMARY KEY (uuid))";
    /**
     * The ten placeholders follow the column order uuid through name_lower, and insertEntityRow
     * builds its value arrays in the same order, so the two must change together.
     */
    protected static final String SNAPSHOT_ENTITIES_INSERT_NEW =
            "INSERT INTO snapshot_entities"
            + " (uuid, type, type_idx, action, state, json_payload, ref_uuids, params, name, name_lower) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Serves getEntityRowsByTypeAndName, which filters on exactly these two columns.
     */
    protected static final String SNAPSHOT_ENTITIES_CREATE_IDX_TYPE_NAME =
            "CREATE INDEX IF NOT EXISTS se_type_name"
            + " on snapshot_entities(type,name_lower)";


    //
    // Constructors
    //

    public SqliteDbConverterWriter(File dbFile, int batchInsertSize, int ordersBatchInsertSize) throws SQLException {
        super(dbFile);

        // The insert buffer and both update buffers flush when they reach entitiesBatchInsertSize.
        this.entitiesBatchInsertSize = batchInsertSize;
        this.ordersBatchInsertSize = ordersBatchInsertSize;

        final Connection conn = getConnection();
        {
            // Create global tables
            final Statement statement = conn.createStatement();
            // The finally block closes the statement even when a CREATE fails; the SQLException
            // still propagates out of the constructor.
            try {
                statement.execute(SNAPSHOT_ENTITIES_CREATE_TABLE_NEW);
                // Every statement uses IF NOT EXISTS, so opening an existing file leaves its
                // tables and indexes as they are.
                statement.execute("CREATE TABLE IF NOT EXISTS instance_order (uuid TEXT NOT NULL UNIQUE, instance_idx INTEGER NOT_NULL, PRIMARY KEY (uuid))");
                statement.execute("CREATE TABLE IF NOT EXISTS meta_info (model_schema_version TEXT NULL, export_type TEXT NOT_NULL, baseline_full_checksum TEXT NULL, result_full_checksum TEXT NOT_NULL, sys_info TEXT NULL)");
                statement.execute("CREATE INDEX IF NOT EXISTS se_uuid on snapshot_entities(uuid)");
                statement.execute(SNAPSHOT_ENTITIES_CREATE_IDX_TYPE_NAME);
            }
            finally {
                statement.close();
            }
        }

        conn.commit(); // Just in case if there is something to commit
    }

    /**
     * Throwing here forces every insert through the overload that takes a name, so the name and
     * name_lower columns are always supplied.
     */
    @Override
    public EntityRow insertEntityRow(String uuid, String javaType, int typeIndex, String action, String state, String jsonPayload, Collection<String> referenceUuids, Map<String, String> paramMap) throws SQLException {
        // Should never be called
        throw new IllegalStateException("Super-class insertEntityRow() impl is not supported any more");
    }

    /**
     * Queues one row without touching the DB until the batch is full. Null or empty referenceUuids
     * are stored as NULL, and ["a","b"] becomes "a,b". With a batch size of 100, the 100th queued
     * call writes all 100 rows and empties the list.
     */
    public void insertEntityRow(String uuid, String javaType, int typeIndex, String action, String state, String jsonPayload, Collection<String> referenceUuids, Map<String, String> paramMap, String name) throws SQLException {
        if (entityRowValues == null) {
            entityRowValues = new ArrayList<Object[]>(entitiesBatchInsertSize);
        }

        String refUuids = null;
        if ((referenceUuids != null) && (referenceUuids.size() > 0)) {
            refUuids = Joiner.on(",").join(referenceUuids);
        }

        // The same encoding is decoded by EntityRow.parseQueryString in
        // getAllParamsEntriesInsertOrder.
        final String params = EntityRow.toQueryString(paramMap);

        // Lowercase copy of the name for case-insensitive lookups (null stays null)
        final String nameLower = (name == null) ? null : name.toLowerCase();

        // typeIndex is boxed to an Integer here, and getEntityRowByUuid casts slot 2 back to
        // Integer when it rebuilds a queued row.
        final Object[] values = new Object[] {uuid, javaType, typeIndex, action, state, jsonPayload, refUuids, params, name, nameLower};
        entityRowValues.add(values);

        // Because the test is >=, a batch size of 0 makes every call flush at once.
        if (entityRowValues.size() >= entitiesBatchInsertSize) {
            flushEntityRows();
        }
    }

    @Override
    public void flushEntityRows() throws SQLException {
        // Returning early avoids preparing a statement and running an empty batch.
        if ((entityRowValues == null) || entityRowValues.isEmpty()) {
            return;
        }

        // Check if we already have a prepared statement ready
        if (insertEntityStatement == null) {
            // The prepared statement is created once and reused by every later flush.
            insertEntityStatement = getConnection().prepareStatement(SNAPSHOT_ENTITIES_INSERT_NEW);
        }

        executeBatchUpdates(insertEntityStatement, entityRowValues);

        // The list is cleared only after the batch succeeds; if executeBatchUpdates throws, the
        // rows stay queued and the next flush tries them again.
        entityRowValues.clear();
    }


    //
    // Implementation
    //
    @Override
    public void close() throws SQLException {
        // The finally block makes sure super.close() runs even if closing one of the update
        // statements throws.
        try {
            if (updateParamsStatement != null) {
                updateParamsStatement.close();
            }

            if (updateRefUuidsStatement != null) {
                updateRefUuidsStatement.close();
            }
        }
        finally {
            super.close();
        }
    }

    protected static final String UPDATE_PARAMS_STMT =
            "UPDATE snapshot_entities SET params = ? WHERE uuid = ?";

    protected List<Object[]> updateParamsValues = new ArrayList<>();
    protected PreparedStatement updateParamsStatement = null;

    /**
     * Queues a replacement of the params column for the row with this uuid; the array order
     * {params, uuid} matches the two placeholders. If this batch is flushed before the insert
     * batch that holds the same uuid, the UPDATE matches no row and changes nothing.
     */
    public void updateParamsInEntityRow(String uuid, Map<String, String> paramMap) throws SQLException {
        if (updateParamsValues == null) {
            updateParamsValues = new ArrayList<Object[]>(entitiesBatchInsertSize);
        }

        final String params = EntityRow.toQueryString(paramMap);

        final Object[] values = new Object[] {params, uuid};
        updateParamsValues.add(values);

        if (updateParamsValues.size() >= entitiesBatchInsertSize) {
            flushUpdateParamsRows();
        }
    }

    /**
     * Uses the same lazy-prepare, execute, then clear sequence as flushEntityRows, with the same
     * retry behaviour when the batch fails.
     */
    protected void flushUpdateParamsRows() throws SQLException {
        if ((updateParamsValues == null) || updateParamsValues.isEmpty()) {
            return;
        }

        // Check if we already have a prepared statement ready
        if (updateParamsStatement == null) {
            updateParamsStatement = getConnection().prepareStatement(UPDATE_PARAMS_STMT);
        }

        executeBatchUpdates(updateParamsStatement, updateParamsValues);

        updateParamsValues.clear();
    }

    protected static final String UPDATE_REF_UUIDS_STMT =
            "UPDATE snapshot_entities SET ref_uuids = ? WHERE uuid = ?";

    protected List<Object[]> updateRefUuidsValues = new ArrayList<>();
    protected PreparedStatement updateRefUuidsStatement = null;

    /**
     * Queues a replacement of the ref_uuids column, encoded with EntityRow.toRefUuidsStr, and
     * flushes at the same batch size as inserts.
     */
    public void updateRefUuidsInEntityRow(String uuid, String[] refUuids) throws SQLException {
        if (updateRefUuidsValues == null) {
            updateRefUuidsValues = new ArrayList<Object[]>(entitiesBatchInsertSize);
        }

        final String refUuidsStr = EntityRow.toRefUuidsStr(refUuids);

        final Object[] values = new Object[] {refUuidsStr, uuid};
        updateRefUuidsValues.add(values);

        if (updateRefUuidsValues.size() >= entitiesBatchInsertSize) {
            flushUpdateRefUuidsRows();
        }
    }

    /**
     * Runs the queued ref_uuids updates in one batch and clears the list only after the batch
     * succeeds.
     */
    protected void flushUpdateRefUuidsRows() throws SQLException {
        if ((updateRefUuidsValues == null) || updateRefUuidsValues.isEmpty()) {
            return;
        }

        // Check if we already have a prepared statement ready
        if (updateRefUuidsStatement == null) {
            updateRefUuidsStatement = getConnection().prepareStatement(UPDATE_REF_UUIDS_STMT);
        }

        executeBatchUpdates(updateRefUuidsStatement, updateRefUuidsValues);

        updateRefUuidsValues.clear();
    }

    /**
     * Matching is case-insensitive because both the stored name_lower and the argument are
     * lowercased, so "Inside" finds a row stored as "INSIDE". A null name binds NULL, and a
     * comparison with NULL is never true in SQL, so the result is then empty.
     */
    public List<EntityRow> getEntityRowsByTypeAndName(String type, String name) throws ConfigImportFailedException {
        final List<EntityRow> entityRows = new ArrayList<EntityRow>();

        EntityRowHandlerBase handler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) throws SQLException, NGFWApplicationException {
                entityRows.add(entityRow);
            }
        };

        try {
            final String filterCondition = "type=? AND name_lower=?";

            readAllEntitiesWithFilterCondition(filterCondition, handler, new Object[] {type, (name == null) ? null : name.toLowerCase()} );
            return entityRows;
        }
        catch (SQLException | NGFWApplicationException ex) {
            LOGGER.error("Error calling readAllEntitiesWithFilterCondition for getEntityRowsByTypeAndName", ex);
            throw new ConfigImportFailedException(ex);
        }
    }

    /**
     * Returns every written row of the given type, collected by the anonymous handler in the order
     * the reader delivers them.
     */
    public List<EntityRow> getEntityRowsByType(String type) throws ConfigImportFailedException {
        final List<EntityRow> entityRows = new ArrayList<EntityRow>();

        EntityRowHandlerBase handler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) throws SQLException, NGFWApplicationException {
                entityRows.add(entityRow);
            }
        };

        try {
            final String filterCondition = "type=?";

            readAllEntitiesWithFilterCondition(filterCondition, handler, new Object[] {type} );
            return entityRows;
        }
        catch (SQLException | NGFWApplicationException ex) {
            LOGGER.error("Error calling readAllEntitiesWithFilterCondition for getEntityRowsByType", ex);
            throw new ConfigImportFailedException(ex);
        }
    }

    /**
     * Gets all params entries of the given simple type name as stored in the DB.
     *
     * @param typeSimpleClassName simple class name of the entity type
     * @return uuid, params, name and action of each matching row
     * @throws ConfigImportFailedException if the query fails
     */
    public List<UuidParamsEntry> getAllParamsEntriesInsertOrder(String typeSimpleClassName) throws ConfigImportFailedException {
        // Rows are ordered by rowid so they come back in insertion order.
        final String sql = "SELECT uuid, params, name, action FROM snapshot_entities WHERE type=? ORDER BY rowid";

        final List<UuidParamsEntry> entries = new ArrayList<>();

        // The column indexes match the SELECT list: 0 uuid, 1 params, 2 name, 3 action.
        final QueryResultRowReceiver rowReceiver = new QueryResultRowReceiver() {
            @Override
            public void receiveRow(Object[] columnValues) {
                final UuidParamsEntry entry = new UuidParamsEntry();
                entry.uuid = (String) columnValues[0];

                // The params text is decoded into a map here, so callers never see the encoded
                // form.
                final Map<String, String> paramsMap = EntityRow.parseQueryString((String)columnValues[1]);
                entry.paramsMap = paramsMap;

                entry.name = (String) columnValues[2];
                entry.action = (String) columnValues[3];

                entries.add(entry);
            }
        };

        try {
            // A failed query is logged and rethrown as ConfigImportFailedException.
            executeQuery(rowReceiver, sql, new Object[] {typeSimpleClassName});
            return entries;
        }
        catch (SQLException ex) {
            LOGGER.error("Error calling executeQuery", ex);
            throw new ConfigImportFailedException(ex);
        }
    }

    /**
     * Searches the queued inserts first, so a row can be found before it is written. The scan is
     * linear and returns the first match without querying the DB.
     */
    public EntityRow getEntityRowByUuid(String uuid) throws ConfigImportFailedException {
        // Check if the last insert statement and new to be inserted entity values are available
        if (entityRowValues != null) {
            for (Object[] colVals : entityRowValues) {
                if (Objects.equals(uuid, colVals[0])) {
                    // Found - simulate the EntityRow format
                    final EntityRow entityRow = new EntityRow();
                    entityRow.uuid = (String) colVals[0];
                    entityRow.type = (String) colVals[1];
                    entityRow.typeIndex = (Integer) colVals[2];
                    entityRow.action = (String) colVals[3];
                    entityRow.state = (String) colVals[4];
                    entityRow.jsonPayload = (String) colVals[5];
                    entityRow.refUuids = (String) colVals[6];
                    entityRow.params = (String) colVals[7];
                    return entityRow;
                }
            }
        }

        // Not pending - load the row from the DB
        final List<EntityRow> entityRows = new ArrayList<EntityRow>(2);

        EntityRowHandlerBase entityRowHandler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) throws SQLException, NGFWApplicationException {
                entityRows.add(entityRow);
            }
        };

        try {
            final String filterCondition = "e.uuid=?";
            readAllEntitiesWithFilterCondition(filterCondition, entityRowHandler, new Object[] {uuid} );
        }
        catch (SQLException | NGFWApplicationException ex) {
            LOGGER.error("Error calling readAllEntitiesWithFilterCondition for getEntityRowByUuid", ex);
            throw new ConfigImportFailedException(ex);
        }

        // Returns only the first row read, or null if no row has this uuid; because the uuid
        // column is UNIQUE, at most one row can be written.
        return entityRows.isEmpty() ? null : entityRows.iterator().next();
    }

    /**
     * Reduces each row to a four-element array of uuid, type, action and params. The rows are
     * appended to a LinkedList in the order the reader delivers them.
     */
    public List<String[]> getEntityRowsForValidation() throws ConfigImportFailedException {
        final List<String[]> entityRows = new LinkedList<String[]>();

        EntityRowHandlerBase entityRowHandler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) throws SQLException, NGFWApplicationException {
                entityRows.add(new String[] {entityRow.uuid, entityRow.type, entityRow.action, entityRow.params});
            }
        };

        try {
            // A null condition and an empty argument array are passed to the superclass reader, so
            // no uuid, type or name filter is added here.
            final String filterCondition = null;
            readAllEntitiesWithFilterCondition(filterCondition, entityRowHandler, new Object[] {} );

            return entityRows;
        }
        catch (SQLException | NGFWApplicationException ex) {
            LOGGER.error("Error calling readAllEntitiesWithFilterCondition for getEntityRowsForValidation", ex);
            throw new ConfigImportFailedException(ex);
        }
    }

}

/*
 * Merges a stream of delta entity rows into an SQLite snapshot database, then rebuilds the
 * instance_order table from the merged data. Callers pass each row to mergeEntityRow, which queues
 * inserts/replaces or deletes in memory and writes them in batches through statements prepared on
 * first use; completeMerge must be called last. On the first row with a null state, all existing
 * null-state uuids are loaded once, and each one that reappears in the delta is struck off, so
 * completeMerge deletes the rest. completeMerge then flushes what is still queued, refills
 * instance_order in dependency-sorted order and closes the handler, even when a step fails.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.utils.NodeDependencySorter;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqliteExportDbMerger extends SqliteDbHandlerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteExportDbMerger.class);

    private static final String SNAPSHOT_ENTITIES_INSERT_OR_REPLACE =
            "INSERT OR REPLACE INTO snapshot_entities (uuid, type, type_idx, action, state, "
                    + "json_payload, ref_uuids, params) VALUES(?,?,?,?,?,?,?,?)";

    private static final String SNAPSHOT_ENTITIES_DELETE = "DELETE FROM snapshot_entities WHERE uuid = ?";

    private static final String INSTANCE_ORDER_DELETE_ALL = "DELETE FROM instance_order";

    private static final String ALL_MGMT_ENTITY_UUIDS_QUERY = "SELECT uuid FROM snapshot_entities WHERE state IS NULL";

    private List<Object[]> insertOrReplaceEntityRowValues = new ArrayList<>();

    private List<Object[]> deleteEntityRowValues = new ArrayList<>();

    private List<Object[]> orderRowValues = new ArrayList<>();

    /**
     * Stays null until the first null-state row arrives; while null, completeMerge deletes no
     * management rows.
     */
    private List<String> allManagementEntityUuidsToDelete = null;

    private PreparedStatement insertOrReplaceEntityStatement = null;

    private PreparedStatement deleteEntityStatement = null;

    private PreparedStatement insertOrderRowStatement = null;

    /**
     * Both batch sizes are replaced by the constructor arguments, so these defaults only hold
     * before construction ends.
     */
    private int entitiesBatchUpdateSize = 100;

    private int ordersBatchInsertSize = 1000;

    protected SqliteExportDbMerger(File dbFile, int entitiesBatchUpdateSize, int ordersBatchInsertSize) throws SQLException {
        super(dbFile);
        this.ordersBatchInsertSize = ordersBatchInsertSize;
        this.entitiesBatchUpdateSize = entitiesBatchUpdateSize;
    }

    /**
     * Null-state rows are stored unchanged; rows in state DEPLOYING (exact case) are deleted when
     * the action is DEL or DEL_CONTAINED in any case, otherwise stored with state rewritten to
     * DEPLOYED; any other state is logged and throws IllegalStateException before anything is
     * queued.
     */
    public void mergeEntityRow(EntityRow deltaEntityRow) throws SQLException {
        if (deltaEntityRow.state == null) {
            // config/management entity
            if (allManagementEntityUuidsToDelete == null) {
                // Loaded only once, so the list reflects the table before any of this merge's
                // writes are flushed.
                allManagementEntityUuidsToDelete = getAllManagementEntityUuids();
            }
            // List.remove(Object) drops only the first matching entry and does nothing when the
            // uuid is new, so new management entities are simply inserted.
            allManagementEntityUuidsToDelete.remove(deltaEntityRow.uuid);
            insertOrReplaceEntityRowValues.add(new Object[]{deltaEntityRow.uuid,
                deltaEntityRow.type, deltaEntityRow.typeIndex, deltaEntityRow.action,
                deltaEntityRow.state, deltaEntityRow.jsonPayload,
                deltaEntityRow.refUuids, deltaEntityRow.params});
        } else if ("DEPLOYING".equals(deltaEntityRow.state)) {
            if ("DEL".equalsIgnoreCase(deltaEntityRow.action)
                    || "DEL_CONTAINED".equalsIgnoreCase(deltaEntityRow.action)) {
                deleteEntityRowValues.add(new Object[]{deltaEntityRow.uuid});
            } else {
                insertOrReplaceEntityRowValues.add(new Object[]{deltaEntityRow.uuid,
                    deltaEntityRow.type, deltaEntityRow.typeIndex, deltaEntityRow.action,
                    "DEPLOYED", deltaEntityRow.jsonPayload,
                    deltaEntityRow.refUuids, deltaEntityRow.params});
            }
        } else {
            String msg = "Un-supported objectState " + deltaEntityRow.state + ", json_payload is: " + deltaEntityRow.jsonPayload;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // batch update the entity rows
        if (insertOrReplaceEntityRowValues.size() >= entitiesBatchUpdateSize) {
            flushUpdateEntityRows();
        }
        if (deleteEntityRowValues.size() >= entitiesBatchUpdateSize) {
            flushDeleteEntityRows();
        }
    }

    private void flushUpdateEntityRows() throws SQLException {
        if (insertOrReplaceEntityRowValues == null || insertOrReplaceEntityRowValues.isEmpty()) {
            return;
        }
        if (insertOrReplaceEntityStatement == null) {
            insertOrReplaceEntityStatement = this.getConnection().prepareStatement(SNAPSHOT_ENTITIES_INSERT_OR_REPLACE);
        }
        // The buffer is cleared only after the batch runs, so if executeBatchUpdates throws, the
        // queued rows stay in memory.
        executeBatchUpdates(insertOrReplaceEntityStatement, insertOrReplaceEntityRowValues);
        this.insertOrReplaceEntityRowValues.clear();
    }

    private void flushDeleteEntityRows() throws SQLException {
        if (deleteEntityRowValues == null || deleteEntityRowValues.isEmpty()) {
            return;
        }
        if (deleteEntityStatement == null) {
            deleteEntityStatement = getConnection().prepareStatement(SNAPSHOT_ENTITIES_DELETE);
        }
        executeBatchUpdates(deleteEntityStatement, deleteEntityRowValues);
        this.deleteEntityRowValues.clear();
    }

    public void completeMerge() throws SQLException {
        try {
            // delete all other managementEntityUUids if there's an instance that was NOT re-deployed in this delta export
            if (allManagementEntityUuidsToDelete != null) {
                for (String mgmtEntityUuid : allManagementEntityUuidsToDelete) {
                    deleteEntityRowValues.add(new Object[]{mgmtEntityUuid});
                }
            }
            // Inserts/replaces run before deletes, so a uuid queued for both ends up removed.
            flushUpdateEntityRows();
            flushDeleteEntityRows();

            refreshInstanceOrderTable();
        } finally {
            // Closing in finally releases the prepared statements and connection even when a flush
            // or the order rebuild throws.
            this.close();
        }
    }

    private void refreshInstanceOrderTable() throws SQLException {
        Connection conn = this.getConnection();
        Statement statement = conn.createStatement();
        try {
            // The clear is committed on its own, before the new rows are written; if the later
            // inserts fail, instance_order is left empty.
            statement.executeUpdate(INSTANCE_ORDER_DELETE_ALL);
            conn.commit();
        } finally {
            statement.close();
        }

        // Read after the entity flushes above, so the ordering reflects the merged rows.
        Map<String, Collection<String>> instanceRefMap = this.getAllRefUuidMappings();
        List<String> sortedUuids = NodeDependencySorter.sortDependency(instanceRefMap);

        // write the uuids to order table
        int idx = -1;
        for (String uuid : sortedUuids) {
            idx ++;
            this.insertInstanceOrderRow(uuid, idx);
        }
        // Writes the final partial batch; with a batch size of 1000 and 2500 uuids, 1000 and 2000
        // flush inside the loop and the last 500 here.
        flushInstanceOrderRows();
    }

    private void insertInstanceOrderRow(String uuid, int instanceIndex) throws SQLException {
        if (orderRowValues == null) {
            orderRowValues = new ArrayList<Object[]>(ordersBatchInsertSize);
        }
        Object[] values = new Object[] { uuid, instanceIndex };
        orderRowValues.add(values);
        // Flushing at the threshold keeps at most one batch of order rows in memory.
        if (orderRowValues.size() >= ordersBatchInsertSize) {
            flushInstanceOrderRows();
        }
    }

    private void flushInstanceOrderRows() throws SQLException {
        if (orderRowValues == null || orderRowValues.isEmpty()) {
            return;
        }
        if (insertOrderRowStatement == null) {
            // first call
            insertOrderRowStatement = getConnection().prepareStatement("INSERT INTO instance_order (uuid, instance_idx) VALUES(?,?)");
        }
        executeBatchUpdates(insertOrderRowStatement, orderRowValues);
        this.orderRowValues.clear();
    }

    /**
     * Only statements that were actually prepared are closed; the finally ensures the base handler
     * is closed even if a statement close throws.
     */
    @Override
    public void close() throws SQLException {
        try {
            if (insertOrReplaceEntityStatement != null) {
                insertOrReplaceEntityStatement.close();
            }
            if (deleteEntityStatement != null) {
                deleteEntityStatement.close();
            }
            if (insertOrderRowStatement != null) {
                insertOrderRowStatement.close();
            }
        } finally {
            super.close();
        }
    }

    /**
     * Management entities are the rows whose state column is NULL; the returned list is mutable
     * because mergeEntityRow removes uuids from it.
     */
    public List<String> getAllManagementEntityUuids() throws SQLException {
        List<String> uuids = new ArrayList<String>();
        Statement statement = this.getConnection().createStatement();

        // The result set and statement are closed in nested finally blocks, so the statement is
        // closed even if closing the result set throws.
        ResultSet rs = statement.executeQuery(ALL_MGMT_ENTITY_UUIDS_QUERY);
        try {
            while (rs.next()) {
                uuids.add(rs.getString("uuid"));
            }
        } finally {
            try {
                rs.close();
            } finally {
                statement.close();
            }
        }
        return uuids;
    }

}

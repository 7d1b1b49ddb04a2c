/*
 * Holds the deploy entries of one deployment in a list that stays in memory until its base class
 * starts spilling elements to a SQLite table, then answers lookups, filters and bulk flag updates
 * from whichever store is in use. Every public read or update first calls
 * allElemsInMemoryOrFlushToSqlite. If nothing has reached the table, it works on elementsInMemory
 * and a uuid map. Otherwise it flushes the in-memory elements so the table holds every entry, and
 * then runs SQL. Rows are written by insertElementToSqlite and turned back into entries by
 * getEntryFromTableRow, so the column order of the insert and select statements must stay aligned.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.utils.SqliteBackedIterator;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.cisco.ngfw.utils.SqliteBackedListBase;
import com.cisco.ngfw.utils.SqliteDbStoreBase;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class ConfigEntityDeployEntries extends SqliteBackedListBase<ConfigEntityDeployEntry> {
    /**
     * element_idx autoincrements, so ordering by it gives insertion order. Booleans are stored as
     * 0/1 integers, and node ids are stored as text.
     */
    private static final String ENTRIES_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS deploy_entries (element_idx INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT_NULL, model_class_simple_name TEXT NOT_NULL, " +
            "deployed_node_id_str TEXT NULL, deploying_node_id_str TEXT NULL, affected_int INTEGER NOT_NULL, " +
            "action TEXT NULL, deployed_name TEXT NULL, deploying_name TEXT NULL, user_editable_int INTEGER NOT_NULL, " +
            "deployed_entity BLOB, deploying_entity BLOB, container_uuid TEXT NULL, export_sqlite INTEGER NOT_NULL)";

    /**
     * The thirteen placeholders are bound in the order of the Object array built in
     * insertElementToSqlite.
     */
    private static final String ENTRIES_INSERT =
            "INSERT INTO deploy_entries (uuid, model_class_simple_name, deployed_node_id_str, deploying_node_id_str, affected_int, action, " +
            "deployed_name, deploying_name, user_editable_int, deployed_entity, deploying_entity, container_uuid, export_sqlite) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Column positions 1 to 13 of this select are read by index in getEntryFromTableRow and cast
     * by position in getEntryFromRowColumnValues.
     */
    private static final String ENTRIES_QUERY =
            "SELECT uuid, model_class_simple_name, deployed_node_id_str, deploying_node_id_str, affected_int, action, " +
                    "deployed_name, deploying_name, user_editable_int, deployed_entity, deploying_entity, container_uuid, export_sqlite " +
                    "FROM deploy_entries";

    private static final String QUERY_ORDER_BY_CLAUSE = " ORDER BY element_idx";
    private static final String WHERE = " WHERE ";

    private static final String CREATE_INDEX_SQLS[] = {
            "CREATE INDEX IF NOT EXISTS de_idx on deploy_entries(element_idx)",
            "CREATE INDEX IF NOT EXISTS de_uuid on deploy_entries(uuid)",
            "CREATE INDEX IF NOT EXISTS de_model_class on deploy_entries(model_class_simple_name)",
            "CREATE INDEX IF NOT EXISTS de_affected on deploy_entries(affected_int)",
            "CREATE INDEX IF NOT EXISTS de_container_uuid on deploy_entries(container_uuid)",
            "CREATE INDEX IF NOT EXISTS de_export_sqlite on deploy_entries(export_sqlite)"
    };

    private static final String TABLE_NAME = "deploy_entries";

    /**
     * Registers the table with its create, index and insert statements so the SQLite store base
     * can set it up and batch inserts into it.
     */
    private static final List<SqliteDbStoreBase.DbTableInfo> TABLE_INFOS = Arrays.asList(
            new SqliteDbStoreBase.DbTableInfo(TABLE_NAME, ENTRIES_CREATE_TABLE, CREATE_INDEX_SQLS, ENTRIES_INSERT, 50));

    protected IdEntityClassNameUtil idEntityClassNameUtil = null;
    protected ConfigEntityNeo4jFetcher configEntityNeo4jFetcher = null;
    /**
     * Cache from uuid to in-memory entry, used only while nothing has spilled to the table, and
     * rebuilt lazily by allElemsInMemoryOrFlushToSqlite.
     */
    protected Map<String, ConfigEntityDeployEntry> uuidToEntryMap = null;

    /**
     * Used by getEntryByUuid and filterEntries. It marks entries as not in batch fetch mode,
     * whereas iterator() uses its own deserializer that sets the mode to true.
     */
    protected SqliteBackedIterator.ObjectDeserializer<ConfigEntityDeployEntry> entryRowDeserializer =
            new SqliteBackedIterator.ObjectDeserializer<ConfigEntityDeployEntry>() {
                @Override
                public ConfigEntityDeployEntry getObjectFromRow(ResultSet resultSet) throws SQLException {
                    // create fully hydrated object as it is deserialised from list
                    ConfigEntityDeployEntry entry = getEntryFromTableRow(resultSet);
                    entry.setInBatchFetchMode(false);
                    return entry;
                }
            };

    public ConfigEntityDeployEntries(File dbFile, boolean deleteOnDestroy, int maxNumElementsInMemory,
                                     IdEntityClassNameUtil idEntityClassNameUtil, ConfigEntityNeo4jFetcher configEntityNeo4jFetcher) {
        super(dbFile,  deleteOnDestroy, maxNumElementsInMemory);
        this.idEntityClassNameUtil = idEntityClassNameUtil;
        this.configEntityNeo4jFetcher = configEntityNeo4jFetcher;
    }

    protected List<SqliteDbStoreBase.DbTableInfo> getDbTableInfoEntries() {
        return TABLE_INFOS;
    }

    public ConfigEntityNeo4jFetcher getConfigEntityNeo4jFetcher() {
        return configEntityNeo4jFetcher;
    }

    /**
     * Rows are keyed by the deploying entity's class name, or by the deployed entity's when there
     * is none. Entity blobs are written only when isSaveEntitiesToSqlite is true; otherwise both
     * blob columns are null and only ids, names and flags survive the round trip.
     */
    @Override
    protected void insertElementToSqlite(ConfigEntityDeployEntry element) throws SQLException {
        checkBeforeWrite();

        ConfigEntity deployingOrDeployed = element.getDeployingOrDeployedEntityField();

        String deployedNodeIdStr    = element.getDeployedNodeId() == null ? null : element.getDeployedNodeId().toString();
        String deployingNodeIdStr   = element.getDeployingNodeId() == null ? null : element.getDeployingNodeId().toString();
        Integer affectedInt         = element.isAffected() ? 1 : 0;
        Integer userEditableInt     = element.isUserEditable() ? 1 : 0;
        Integer isExportToSqliteInt = element.isExportToSqlite();
        String actionStr            = element.getAction() == null ? null : element.getAction().toString();

        byte[] deployedEntityBlob = null, deployingEntityBlob = null;
        if (element.isSaveEntitiesToSqlite()) {
            deployedEntityBlob  = element.getDeployedEntityField() == null ?
                                        null : SqliteBackedList.serializeObject(element.getDeployedEntityField());
            deployingEntityBlob = element.getDeployingEntityField() == null ?
                                        null : SqliteBackedList.serializeObject(element.getDeployingEntityField());
        }

        insertTableRow(TABLE_NAME, new Object[] {
                                        element.getUuid(),
                                        deployingOrDeployed.getClass().getSimpleName(),
                                        deployedNodeIdStr,
                                        deployingNodeIdStr,
                                        affectedInt,
                                        actionStr,
                                        element.getDeployedName(),
                                        element.getDeployingName(),
                                        userEditableInt,
                                        deployedEntityBlob,
                                        deployingEntityBlob,
                                        element.getContainerUuid(),
                                        isExportToSqliteInt });
    }

    /**
     * Sets the affected flag on every entry whose uuid is in the set, and does nothing for a null
     * or empty set. On the SQL path, each uuid is a separate batched update, so uuids that match
     * no row are simply ignored.
     */
    public void markEntriesAsAffected(Set<String> affectedUuids) {
        checkBeforeWrite();

        if (affectedUuids == null || affectedUuids.isEmpty()) {
            return;
        }

        if (allElemsInMemoryOrFlushToSqlite()) {
            for (ConfigEntityDeployEntry entry : elementsInMemory) {
                if (affectedUuids.contains(entry.getUuid())) {
                    entry.setAffected(true);
                }
            }

        } else {
            List<Object[]> batchValues = new ArrayList(affectedUuids.size());
            for (String uuid : affectedUuids) {
                batchValues.add(new Object[] {uuid});
            }
            batchUpdateRows(String.format("UPDATE %s SET affected_int = %d WHERE uuid = ?", TABLE_NAME, 1), batchValues);
        }
    }

    /**
     * Sets container_uuid for each contained uuid that is a key of the map. On the SQL path, each
     * pair is bound as (container, contained) to match the SET ? WHERE uuid = ? order.
     */
    public void updateContainerUuidField(Map<String, String> containedToContainerUuidMap) {
        checkBeforeWrite();

        if (containedToContainerUuidMap == null || containedToContainerUuidMap.isEmpty()) {
            return;
        }

        if (allElemsInMemoryOrFlushToSqlite()) {
            for (ConfigEntityDeployEntry entry : elementsInMemory) {
                if (containedToContainerUuidMap.containsKey(entry.getUuid())) {
                    entry.setContainerUuid(containedToContainerUuidMap.get(entry.getUuid()));
                }
            }

        } else {
            List<Object[]> batchValues = new ArrayList(containedToContainerUuidMap.size());
            for (String containedUuid : containedToContainerUuidMap.keySet()) {
                String containerUuid = containedToContainerUuidMap.get(containedUuid);
                batchValues.add(new Object[] { containerUuid, containedUuid });
            }
            batchUpdateRows(String.format("UPDATE %s SET container_uuid = ? WHERE uuid = ?", TABLE_NAME),
                            batchValues);
        }
    }

    /**
     * Marks a container entry as affected when any entry naming it as container is affected. For
     * example, if A and B have containerUuid C and only B is affected, then C becomes affected.
     */
    public void updateAffectedContainerEntries(Collection<String> containerUuids) {
        checkBeforeWrite();

        if (containerUuids == null || containerUuids.isEmpty()) {
            return;
        }

        if (allElemsInMemoryOrFlushToSqlite()) {
            Map<String, ConfigEntityDeployEntry> containerUuidToEntryMap = new HashMap(containerUuids.size());
            Set<String> containerUuidsAffected = new HashSet(containerUuids.size());

            // One pass collects both the container entries and the containers with an affected
            // child. Because the flags are read before any are set, only one level of containment
            // is lifted per call in memory.
            for (ConfigEntityDeployEntry entry : elementsInMemory) {
                if (containerUuids.contains(entry.getUuid())) {
                    containerUuidToEntryMap.put(entry.getUuid(), entry);
                }
                if (containerUuids.contains(entry.getContainerUuid()) && entry.isAffected()) {
                    containerUuidsAffected.add(entry.getContainerUuid());
                }
            }
            for (String uuid : containerUuidsAffected) {
                ConfigEntityDeployEntry entry = containerUuidToEntryMap.get(uuid);
                // A container uuid with no entry of its own in the list is skipped.
                if (entry != null) {
                    entry.setAffected(true);
                }
            }

        } else {
            List<Object[]> batchValues = new ArrayList(containerUuids.size());
            for (String containerUuid : containerUuids) {
                // The same uuid fills both parameters: the row to update and the container_uuid
                // tested in the subquery.
                batchValues.add(new Object[] { containerUuid, containerUuid });
            }
            batchUpdateRows(String.format("UPDATE %s SET affected_int = 1 " +
                                          "WHERE uuid = ? AND exists (SELECT b.uuid from %s b WHERE b.container_uuid = ? AND b.affected_int = 1)",
                                          TABLE_NAME, TABLE_NAME),
                            batchValues);
        }
    }

    /**
     * Returns null when no entry has the uuid. With duplicate uuids, both paths yield the last one
     * inserted: the map keeps the last put, and the loop below keeps the last row in element_idx
     * order.
     */
    public ConfigEntityDeployEntry getEntryByUuid(String uuid) {
        if (allElemsInMemoryOrFlushToSqlite()) {
            return uuidToEntryMap.get(uuid);
        } else {
            Iterator<ConfigEntityDeployEntry> it = new SqliteBackedIterator(
                    entryRowDeserializer, getConnection(),
                    ENTRIES_QUERY + WHERE + "uuid = ? " + QUERY_ORDER_BY_CLAUSE,
                    new Object[] { uuid });
            ConfigEntityDeployEntry entry = null;
            while (it.hasNext()) {
                entry = it.next();
            }
            return entry;
        }
    }

    /**
     * Which filter runs depends on whether entries have spilled, so callers must pass a predicate
     * and a WHERE clause that select the same entries. The clause is placed before ORDER BY, so it
     * must not contain its own ordering, and its ? placeholders are bound from queryParams.
     */
    public Iterator<ConfigEntityDeployEntry> filterEntries(Predicate<ConfigEntityDeployEntry> inMemoryFilter,
                                                           String whereClause, Object... queryParams) {
        if (allElemsInMemoryOrFlushToSqlite()) {
            List<ConfigEntityDeployEntry> entries = new ArrayList(elementsInMemory.size());
            for (ConfigEntityDeployEntry entry : elementsInMemory) {
                if (inMemoryFilter.test(entry)) {
                    entries.add(entry);
                }
            }
            return entries.iterator();

        } else {
            return new SqliteBackedIterator(
                    entryRowDeserializer, getConnection(),
                    ENTRIES_QUERY + WHERE + whereClause + QUERY_ORDER_BY_CLAUSE,
                    queryParams);
        }
    }

    private ConfigEntityDeployEntry getEntryFromTableRow(ResultSet resultSet) {
        ConfigEntityDeployEntry entry = null;
        try {
            entry = getEntryFromRowColumnValues(new Object[] {
                    resultSet.getObject(1),
                    resultSet.getObject(2),
                    resultSet.getObject(3),
                    resultSet.getObject(4),
                    resultSet.getObject(5),
                    resultSet.getObject(6),
                    resultSet.getObject(7),
                    resultSet.getObject(8),
                    resultSet.getObject(9),
                    resultSet.getObject(10),
                    resultSet.getObject(11),
                    resultSet.getObject(12),
                    resultSet.getObject(13) });
        } catch (SQLException e) {
            // SQL failures while reading a row surface as unchecked IllegalStateException, since
            // the deserializer callers do not declare SQLException.
            throw new IllegalStateException(e);
        }
        return entry;
    }

    /**
     * Rebuilds an entry from the column values in select order. The casts assume the driver
     * returns String, Integer and byte[] for the text, integer and blob columns.
     */
    private ConfigEntityDeployEntry getEntryFromRowColumnValues(Object[] rowColumnValues) {
        ConfigEntityDeployEntry entry = new ConfigEntityDeployEntry();

        String uuid                     = (String) rowColumnValues[0];
        String classSimpleName          = (String) rowColumnValues[1];
        String deployedNodeIdStr        = (String) rowColumnValues[2];
        String deployingNodeIdStr       = (String) rowColumnValues[3];
        int    affectedInt              = (Integer) rowColumnValues[4];
        String actionStr                = (String) rowColumnValues[5];
        String deployedName             = (String) rowColumnValues[6];
        String deployingName            = (String) rowColumnValues[7];
        int    userEditableInt          = (Integer) rowColumnValues[8];
        byte[] deployedEntityBlob       = (byte[]) rowColumnValues[9];
        byte[] deployingEntityBlob      = (byte[]) rowColumnValues[10];
        String containerUuid            = (String) rowColumnValues[11];
        int    isExportToSqliteInt      = (Integer) rowColumnValues[12];

        entry.setUuid(uuid);

        Class<? extends IdEntity> modelClass =
                idEntityClassNameUtil.getModelClassBySimpleName(classSimpleName);
        // A class name that no longer maps to a model class makes the whole row unreadable, so
        // this fails fast instead of building an entry without a type.
        if (modelClass == null) {
            throw new IllegalStateException("Invalid classSimpleName field: " + classSimpleName);
        }
        entry.setModelClass(modelClass);
        entry.setDeployedNodeId(deployedNodeIdStr == null ? null : new Long(deployedNodeIdStr));
        entry.setDeployingNodeId(deployingNodeIdStr == null ? null : new Long(deployingNodeIdStr));
        entry.setAffected(affectedInt == 1);
        // Parses the name written by getAction().toString(), which matches as long as ActionType's
        // toString returns the constant name.
        entry.setAction(actionStr == null ? null : ActionType.valueOf(actionStr));
        entry.setDeployedName(deployedName);
        entry.setDeployingName(deployingName);
        entry.setUserEditable(userEditableInt == 1);
        entry.setDeployedEntity(deployedEntityBlob == null ?
                                        null : (ConfigEntity) SqliteBackedList.deserializeToObject(deployedEntityBlob));
        entry.setDeployingEntity(deployingEntityBlob == null ?
                                        null : (ConfigEntity) SqliteBackedList.deserializeToObject(deployingEntityBlob));
        entry.setContainerUuid(containerUuid);
        entry.setExportToSqlite(isExportToSqliteInt);
        // Every deserialized entry gets this list's fetcher, so entries read back from SQLite
        // carry the same fetcher as the list.
        entry.setConfigEntityNeo4jFetcher(configEntityNeo4jFetcher);

        return entry;
    }

    /**
     * Returns true while no element has been written to the table, refreshing the uuid map first.
     * Once any element is in the table, it flushes the rest so SQL sees every entry, and returns
     * false.
     */
    protected boolean allElemsInMemoryOrFlushToSqlite() {
        if (numElementsInDb != 0) {
            try {
                flushElements();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return false;

        } else {
            // The map is rebuilt when it is missing or when its size differs from the list's. For
            // example, after three entries are added to a list of five, the five-entry map is
            // replaced by one of eight.
            if (uuidToEntryMap == null || uuidToEntryMap.size() != elementsInMemory.size()) {
                uuidToEntryMap = new HashMap(elementsInMemory.size());
                for (ConfigEntityDeployEntry entry : elementsInMemory) {
                    uuidToEntryMap.put(entry.getUuid(), entry);
                }
            }
            return true;
        }
    }

    /**
     * In memory, this returns the live list iterator. Otherwise it streams all rows in insertion
     * order as entries in batch fetch mode, unlike the fully hydrated entries from getEntryByUuid
     * and filterEntries.
     */
    public Iterator<ConfigEntityDeployEntry> iterator() {
        if (allElemsInMemoryOrFlushToSqlite()) {
            return elementsInMemory.iterator();
        }

        SqliteBackedIterator.ObjectDeserializer<ConfigEntityDeployEntry> thisEntryRowDeserializer =
                new SqliteBackedIterator.ObjectDeserializer<ConfigEntityDeployEntry>() {
                    @Override
                    public ConfigEntityDeployEntry getObjectFromRow(ResultSet resultSet) throws SQLException {
                        // create a lazy entry just to return lean objects from the list
                        ConfigEntityDeployEntry entry = getEntryFromTableRow(resultSet);
                        entry.setInBatchFetchMode(true);
                        return entry;
                    }
                };

        return new SqliteBackedIterator(thisEntryRowDeserializer, getConnection(), ENTRIES_QUERY + QUERY_ORDER_BY_CLAUSE,
                new Object[0]);
    }
}

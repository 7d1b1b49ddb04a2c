package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.utils.SqliteBackedListBase;
import com.cisco.ngfw.utils.SqliteDbStoreBase;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class acts as a list of IdEntityInfoEntry(s) which exposes methods for searching the entries
 * by certain keys. Entries beyond the in-memory threshold are stored in a Sqlite database.
 *
 */
public class IdEntityInfoEntries extends SqliteBackedListBase<IdEntityInfoEntry>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityInfoEntries.class);

    /**
     * The uuid and model_class columns are declared NOT_NULL, which SQLite reads as a type name,
     * not a constraint. name_lower is kept alongside name so that case-insensitive name lookups
     * can use an index.
     */
    private static final String ENTRIES_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS entries (entry_idx INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT_NULL, node_id_str TEXT, deployed_node_id_str TEXT, model_class TEXT NOT_NULL, name TEXT, feature_id TEXT, object_state TEXT, system_defined_int INTEGER, name_lower TEXT)";
    private static final String ENTRIES_INSERT = "INSERT INTO entries (uuid, node_id_str, deployed_node_id_str, model_class, name, feature_id, object_state, system_defined_int, name_lower) VALUES(?,?,?,?,?,?,?,?,?)";
    /**
     * name_lower is not selected, so the column order here must match what
     * IdEntityInfoEntry.fromTableColValues expects. It differs from the insert order.
     */
    private static final String SELECT_FIELDS_FROM_ENTRIES = "SELECT uuid, node_id_str, deployed_node_id_str, model_class, name, feature_id, object_state, system_defined_int FROM entries";

    private static final String TABLE_NAME = "entries";

    private static final String [] CREATE_INDEX_STATEMENTS = new String[] {
        "CREATE INDEX IF NOT EXISTS entries_idx on " + TABLE_NAME + "(entry_idx)",
        "CREATE INDEX IF NOT EXISTS entries_uuid on " + TABLE_NAME + "(uuid)",
        "CREATE INDEX IF NOT EXISTS entries_model_class_name on " + TABLE_NAME + "(model_class, name)",
        "CREATE INDEX IF NOT EXISTS entries_model_class_name_lower on " + TABLE_NAME + "(model_class, name_lower)",
        "CREATE INDEX IF NOT EXISTS entries_feature_id on " + TABLE_NAME + "(model_class, feature_id)"
    };

    private int batchInsertRowsSize = 50;

    // A view of the in-memory elements keyed by the object's uuid for quick retrieval
    private Map<String, IdEntityInfoEntry> uuidToEntryMap = null;

    // A view of the in-memory elements keyed by the object's type and lowercased name
    private Map<String, Map<String, IdEntityInfoEntry>> modelClassAndNameToEntryMap = null;

    // A view of the in-memory elements keyed by the object's type and feature id value
    private Map<String, Map<String, IdEntityInfoEntry>> modelClassAndFeatureIdToEntryMap = null;

    // A view of the in-memory elements keyed by model class
    private Map<String, List<IdEntityInfoEntry>> modelClassToEntryMap = null;

    // Map of the uuids of the corresponding ConfigEntity(s) to the nodeIds of their deployed versions
    private Map<String, Long> uuidToDeployedNodeIdMap = new HashMap<>(); // ConfigEntity uuid to deployed ConfigEntity nodeIds

    /**
     * Constructor
     *
     * @param dbFile DB file to hold the underlying SQLite DB created for storing the entries
     * @param deleteOnDestroy true for deleting the dbFile on destroy (close)
     * @param maxNumElementsInMemory max number of info entries in memory. Info entries beyond
     * this threshold will get spilled to the the underlying SQLite DB
     * @param batchInsertRowsSize the batch insert rows size for each batch SQL statement;
     * ignored unless positive
     */
    public IdEntityInfoEntries(File dbFile, boolean deleteOnDestroy, int maxNumElementsInMemory,
                               int batchInsertRowsSize)
    {
        super(dbFile, deleteOnDestroy, maxNumElementsInMemory);
        // Values of zero or less keep the default of 50 rows per batch.
        if(batchInsertRowsSize > 0) this.batchInsertRowsSize = batchInsertRowsSize;
    }

    @Override
    protected void insertElementToSqlite(IdEntityInfoEntry element) throws SQLException
    {
        insertTableRow(TABLE_NAME, IdEntityInfoEntry.toTableColValues(element));
    }

    protected List<SqliteDbStoreBase.DbTableInfo> getDbTableInfoEntries()
    {
        return Arrays.asList(new SqliteDbStoreBase.DbTableInfo[]{
                new SqliteDbStoreBase.DbTableInfo(TABLE_NAME, ENTRIES_CREATE_TABLE, CREATE_INDEX_STATEMENTS,
                        ENTRIES_INSERT, batchInsertRowsSize)});
    }

    public void addDeployedNodeIdMapEntry(String configEntityUuid, Long deployedConfigEntityNodeId)
    {
        // Once read-only, the deployed-node mappings have already been applied and cleared, so any
        // later addition would be silently lost.
        if (isReadOnlyMode())
        {
            throw new IllegalStateException("Cannot add deployed nodeId mapping entry in read-only mode");
        }
        uuidToDeployedNodeIdMap.put(configEntityUuid, deployedConfigEntityNodeId);
    }

    /**
     * Enter a read-only mode for the use of this collection, after which querying these IdEntityInfoEntries will be optimized
     *
     */
    public synchronized void enterReadOnlyMode()
    {
        if(readOnlyMode) return;
        try
        {
            // Once any entry has spilled to SQLite, every lookup goes through the DB. In that case
            // the in-memory index maps are never built and stay null.
            if(numElementsInDb > 0)
            {
                // Pending in-memory rows are flushed first so that the UPDATE below reaches every
                // entry, not just the ones already written.
                flushElements();
                updateInDbEntriesBeforeReadOnlyMode();

                // Only the first branch closes the store. The read paths below still call
                // queryTableRows on it, so the base class must allow that after close.
                close();
            }
            else
            {
                updateInMemEntriesBeforeReadOnlyMode();
            }
        }
        catch(SQLException e)
        {
            throw new IllegalStateException(e);
        }
        readOnlyMode = true;
    }

    /**
     * Update the in-DB entries in the Sqlite db to include the relevant deployed nodeIds corresponding to the uuids
     *
     */
    protected void updateInDbEntriesBeforeReadOnlyMode()
    {
        if (uuidToDeployedNodeIdMap.isEmpty())
        {
            return;
        }
        PreparedStatement prepStatement = null;
        try
        {
            prepStatement = getConnection().prepareStatement(
                    "UPDATE " + TABLE_NAME + " SET deployed_node_id_str = ? WHERE uuid = ?");
            Long deployedNodeId;
            List<Object []> batchValues = new ArrayList<>(uuidToDeployedNodeIdMap.size());
            // One batched UPDATE is issued per committed uuid. A uuid that matches no row changes
            // nothing.
            for(String uuid : uuidToDeployedNodeIdMap.keySet())
            {
                deployedNodeId = uuidToDeployedNodeIdMap.get(uuid);
                batchValues.add(new Object[]{  (deployedNodeId == null)? null : deployedNodeId.toString() , uuid});
            }

            executeBatchUpdates(prepStatement, batchValues);
            // The map is cleared only after the batch succeeds. On failure it keeps its contents,
            // and read-only mode is not entered.
            uuidToDeployedNodeIdMap.clear();
        }
        catch(SQLException e)
        {
            LOGGER.error("Error updating deployedNodeId entries in Sqlite", e);
            throw new IllegalStateException(e);
        }
        finally
        {
            if(prepStatement != null)
            {
                try
                {
                    prepStatement.close();
                }
                catch(SQLException e)
                {
                    LOGGER.error("Error closing prepared-statement", e);
                }
            }
        }
    }

    /**
     * Set the deployed nodeIds on the in-memory entries and build the in-memory lookup maps
     *
     */
    protected void updateInMemEntriesBeforeReadOnlyMode()
    {
        // Keys are unique, so a repeated uuid, or a repeated lowercased name or feature id within
        // one model class, keeps only the last entry iterated. The per-class list still holds all
        // of them.
        uuidToEntryMap = new HashMap<>(size());
        modelClassAndNameToEntryMap = new HashMap<>(200);
        modelClassAndFeatureIdToEntryMap = new HashMap<>(200);
        modelClassToEntryMap = new HashMap<>(200);

        IdEntityInfoEntry entry;
        Map<String, IdEntityInfoEntry> map;
        List<IdEntityInfoEntry> entries;
        for(IdEntityInfoEntry aElement : this)
        {
            entry = aElement;
            if(uuidToDeployedNodeIdMap.containsKey(entry.getUuid()))
            {
                entry.setDeployedNodeId(uuidToDeployedNodeIdMap.get(entry.getUuid()));
            }

            uuidToEntryMap.put(entry.getUuid(), entry);
            // Entries with a null or empty name are left out of the name index, so they can never
            // be found by name.
            if (!StringUtils.isEmpty(entry.getName()))
            {
                map = modelClassAndNameToEntryMap.get(entry.getModelClass());
                if (map == null)
                {
                    map = new HashMap<>();
                    modelClassAndNameToEntryMap.put(entry.getModelClass(), map);
                }
                map.put(entry.getName().toLowerCase(), entry);
            }
            if (!StringUtils.isEmpty(entry.getFeatureId()))
            {
                map = modelClassAndFeatureIdToEntryMap.get(entry.getModelClass());
                if (map == null)
                {
                    map = new HashMap<>();
                    modelClassAndFeatureIdToEntryMap.put(entry.getModelClass(), map);
                }
                map.put(entry.getFeatureId(), entry);
            }

            entries = modelClassToEntryMap.get(entry.getModelClass());
            if (null == entries)
            {
                entries = new ArrayList<>();
                modelClassToEntryMap.put(entry.getModelClass(), entries);
            }
            entries.add(entry);
        }
        uuidToDeployedNodeIdMap.clear();
    }

    /**
     * Do any validation checks before doing any read operations
     * @throws IllegalStateException if current mode is not read-mode
     */
    protected void checkBeforeRead()
    {
        if(!isReadOnlyMode())
        {
            throw new IllegalStateException("Cannot read entry because the collection is not in read-only mode");
        }
    }
     /**
     * Get the info entry by the uuid of the element
     *
     * @param uuid the UUID of the element as the key for querying the info entry
     *
     * @return the IdEntityInfoEntry matching the specified key, or null if not found
     */
    public IdEntityInfoEntry getEntryByUuid(String uuid)
    {
        checkBeforeRead();

        final String SQL = SELECT_FIELDS_FROM_ENTRIES + " WHERE uuid=?";

        // Lookups use the in-memory maps only when nothing spilled to SQLite. In that case
        // enterReadOnlyMode has already built those maps.
        if(numElementsInDb <= 0)
        {
            return uuidToEntryMap.get(uuid);
        }

        List<IdEntityInfoEntry> entries = queryEntriesFromSqliteDb(SQL, uuid);
        return (entries.isEmpty())? null : entries.iterator().next();
    }

    /**
     * Get all the info entries by the class simple name as the key for querying the info entries
     *
     * @param modelClass the class name for the model class of the entries for which to query
     *
     * @return the list of IdEntityInfoEntry(s) matching the specified key; null or an empty list if none is found
     */
    public List<IdEntityInfoEntry> getEntriesByClassSimpleName(String modelClass)
    {
        checkBeforeRead();

        final String SQL = SELECT_FIELDS_FROM_ENTRIES + " WHERE model_class=?";

        if(numElementsInDb <= 0)
        {
            // Can return null when no entry of this class exists in memory, while the SQLite path
            // returns an empty list.
            return modelClassToEntryMap.get(modelClass);
        }

        List<IdEntityInfoEntry> entries = queryEntriesFromSqliteDb(SQL, modelClass);
        return entries;
    }


    /**
     * Get the info entry by the class simple name and display name as the key for querying the info entry
     *
     * @param modelClass the class name for the model class of the entry for which to query
     * @param name the name of the element as part of the key for querying the info entry,
     *             which will be converted to lowercase for this method
     *
     * @return the IdEntityInfoEntry matching the specified key, or null if not found
     */
    public IdEntityInfoEntry getEntryByClassSimpleNameAndName(String modelClass,
                                                              String name)
    {
        checkBeforeRead();

        final String SQL = SELECT_FIELDS_FROM_ENTRIES + " WHERE model_class=? AND name_lower=?";

        // A null name is rejected here, before it could reach toLowerCase or the maps.
        if(name == null) return null;

        if(numElementsInDb <= 0)
        {
            Map<String, IdEntityInfoEntry> typeMap = modelClassAndNameToEntryMap.get(modelClass);
            if (typeMap == null) return null;
            return typeMap.get(name.toLowerCase());
        }

        List<IdEntityInfoEntry> entries = queryEntriesFromSqliteDb(SQL, modelClass,
                name.toLowerCase());

        return (entries.isEmpty())? null : entries.iterator().next();
    }

    /**
     * Get the info entry by the class simple name and object relational feature identifier as the key for querying the info entry
     *  @param modelClass the class name for the model class of the entry for which to query
     *
     * @param featureIdFieldName the key's attribute name forming part of the key
     * @param idValue the value corresponding to the featureIdFieldName
     * @return the IdEntityInfoEntry matching the specified key, or null if not found
     */
    public IdEntityInfoEntry getEntryByClassSimpleNameAndFeatureId(String modelClass, String featureIdFieldName,
                                                                   String idValue)
    {
        checkBeforeRead();
        String featureId = null;

        Map<String, String> nameValMap = new HashMap<>(1);
        nameValMap.put(featureIdFieldName, idValue);
        // The single field is encoded the same way convertToInfoEntry encodes feature ids, so an
        // exact match on the key can hit directly.
        featureId = SqliteDbHandlerBase.EntityRow.toQueryString(nameValMap);

        if (numElementsInDb <= 0)
        {
            Map<String, IdEntityInfoEntry> typeMap = modelClassAndFeatureIdToEntryMap.get(modelClass);
            if (typeMap == null) return null;
            IdEntityInfoEntry entry = typeMap.get(featureId);
            if (entry != null) return entry;
            // When the exact key misses, this falls back to stored feature ids that contain this
            // one as a substring, for entries whose feature id has more fields.
            // matchFeatureIdValues then confirms the field really matches rather than just its
            // text.
            for (Map.Entry<String, IdEntityInfoEntry> e : typeMap.entrySet())
            {
                if (e.getKey().contains(featureId) && matchFeatureIdValues(e.getValue(), nameValMap)) return e.getValue();
            }
            return null;
        }

        List<IdEntityInfoEntry> entries = queryEntriesFromSqliteDb(
                SELECT_FIELDS_FROM_ENTRIES + " WHERE model_class=? AND feature_id=?", modelClass, featureId);
        if((entries != null) && (entries.size() > 0))
        {
            return entries.iterator().next();
        }

        // Replacing % with the single-character wildcard _ keeps a literal % in the value from
        // widening the LIKE pattern to any length. The pattern can still match too much, which the
        // value check below weeds out.
        String escapedFeatureId = featureId.replace('%', '_');
        entries = queryEntriesFromSqliteDb(
                SELECT_FIELDS_FROM_ENTRIES + " WHERE model_class=? AND feature_id LIKE ?", modelClass, "%" + escapedFeatureId + "%");
        for (IdEntityInfoEntry anEntry : entries)
        {
            if (matchFeatureIdValues(anEntry, nameValMap))
            {
                return anEntry;
            }
        }
        return null;
    }


    /**
     * Does the specified IdEntityInfoEntry object match the nameValMap map by-value
     */
    private boolean matchFeatureIdValues(IdEntityInfoEntry entry, Map<String, String> nameValMap)
    {
        // An empty request never matches. An entry with no feature id also never matches.
        if ((nameValMap == null) || nameValMap.isEmpty()) return false;

        Map<String, String> entryMap = entry.featureIdAsMap();
        if ((entryMap == null) || entryMap.isEmpty()) return false;

        boolean result = true;
        String key;
        String val;
        String actualVal;
        for (Map.Entry<String, String> e : nameValMap.entrySet())
        {
            key = e.getKey();
            val = e.getValue();
            actualVal = entryMap.get(key);
            // An empty requested value matches only when the entry's field is absent or empty.
            // Otherwise the values must be exactly equal, case included.
            if (StringUtils.isEmpty(val))
            {
                if (!StringUtils.isEmpty(actualVal)) result = false;
            }
            else if (!val.equals(actualVal))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Query for entries in SQLite db by the specified SQL query and params
     *
     * @param sqlQuery the sql query to execute
     * @param params the query params bound to the sql query
     *
     * @return the list of IdEntityInfoEntry(s) matching the specified query
     */
    protected List<IdEntityInfoEntry> queryEntriesFromSqliteDb(String sqlQuery,
            Object ... params)
    {
        List<Object []> rows = null;
        try
        {
            rows = queryTableRows(sqlQuery, params);
        }
        catch(SQLException e)
        {
            LOGGER.error("Error executing sql statement: " + sqlQuery, e);
            throw new IllegalStateException(e);
        }

        if(rows == null || rows.isEmpty())
        {
            return new ArrayList<>(0);
        }

        List<IdEntityInfoEntry> entries = new ArrayList<>(rows.size());
        for(Object [] colValues : rows)
        {
            entries.add(IdEntityInfoEntry.fromTableColValues(colValues));
        }
        return entries;
    }
}

/*
 * Holds the state that the import steps share for one import run: maps that turn node ids and
 * UUIDs recorded in the export into node ids in the target database, the export meta-info, a
 * progress handler, a keyed cache, an optional custom SQLite reader, a map of entities to retry
 * and a list of deferred deletes. The constructor creates every collection, and the getters hand
 * out those live objects, so callers change them in place. isDeltaImport works only after
 * setExportMetaInfo has been called. close releases only the reader.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder that could be used to:
 * <ul>
 * <li>Store original nodeId to UUID mapping</li>
 * <li>Store things used across different entities during the import process</li>
 * </ul>
 */
public class IdEntityImportContext
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityImportContext.class);
    
    /**
     * Maps an entity UUID to its node id in the target database; it is filled as entities are
     * persisted or looked up, and LinkedHashMap keeps insertion order.
     */
    private Map<String, Long>          uuidToNodeIdMap = null;
    /**
     * Maps a node id recorded in the export to that entity's UUID; the sanitizer chains it with
     * uuidToNodeIdMap, for example export id 12 to UUID u1 to target node id 305.
     */
    private Map<Long, String>          origNodeIdToUuidMap = null;
    private SqliteDbHandlerBase.ExportMetaInfo             exportMetaInfo = null;
    private SqliteToNeo4jImporter.ImportProgressHandler      progressHandler = null;
    /**
     * Shared values stored by key; a null result from put or get cannot tell an absent key from a
     * stored null, so hasCachedData is needed for that.
     */
    private Map<String, Object>        cachedData;
    private SqliteDbCustomReader       sqliteDbCustomReader = null;
    /**
     * Entities whose generation is to be retried, keyed by UUID.
     */
    private Map<String, RetryOperationMeta>  entitiesToRetryGeneration = null;
    
    /**
     * For delta-import only, entities with a delete action, persisted after the other entities are imported
     */
    private List<ConfigEntity>         configEntitiesToDelete = null;
    
    public IdEntityImportContext()
    {
        this.uuidToNodeIdMap = new LinkedHashMap<>();
        this.origNodeIdToUuidMap = new LinkedHashMap<>();
        this.cachedData = new HashMap<>();
        // Created with capacity 0; the HashMap allocates its table on the first put.
        this.entitiesToRetryGeneration = new HashMap<>(0);
        this.configEntitiesToDelete = new ArrayList<>();
    }

    /**
     * Returns the live list; the delta writer appends DEL and DEL_CONTAINED entities here and
     * later reverses this same list in place.
     */
    public List<ConfigEntity> getConfigEntitiesToDelete()
    {
        return this.configEntitiesToDelete;
    }
    
    public Map<String, Long> getUuidToNodeIdMap()
    {
        return this.uuidToNodeIdMap;
    }
    
    public Map<Long, String> getOrigNodeIdToUuidMap()
    {
        return this.origNodeIdToUuidMap;
    }
    
    public SqliteDbHandlerBase.ExportMetaInfo getExportMetaInfo()
    {
        return this.exportMetaInfo;
    }
    
    public void setExportMetaInfo(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo)
    {
        this.exportMetaInfo = exportMetaInfo;
    }
    
    public SqliteToNeo4jImporter.ImportProgressHandler getProgressHandler()
    {
        return this.progressHandler;
    }
    
    public void setProgressHandler(SqliteToNeo4jImporter.ImportProgressHandler progressHandler)
    {
        this.progressHandler = progressHandler;
    }
    
    /**
     * Throws IllegalStateException when setExportMetaInfo was never called, so the meta-info must
     * be set before any unresolved reference is sanitized.
     */
    public boolean isDeltaImport()
    {
        if (this.exportMetaInfo == null)
        {
            throw new IllegalStateException("Export meta-info is not presented!");
        }
        return this.exportMetaInfo.isDeltaExport();
    }
    
    /**
     * Replaces any earlier value for the key and returns that earlier value, or null.
     */
    public Object putCachedData(String key, Object value) 
    {
        return cachedData.put(key, value);
    }
    
    public Object getCachedData(String key) 
    {
        return cachedData.get(key);
    }

    public SqliteDbCustomReader getSqliteDbCustomReader()
    {
        return sqliteDbCustomReader;
    }

    public void setSqliteDbCustomReader(SqliteDbCustomReader sqliteDbCustomReader)
    {
        this.sqliteDbCustomReader = sqliteDbCustomReader;
    }
    
    /** Clear all cached data */
    public void clearCachedData() 
    {
        cachedData.clear();
    }
    
    public boolean hasCachedData(String key)
    {
        return cachedData.containsKey(key);
    }
    
    /**
     * Close all remaining open attributes of the context
     */
    public void close() 
    {
        // Only the custom reader is released here; a SQLException is logged and not rethrown, so
        // close itself never fails for that reason.
        if (this.sqliteDbCustomReader != null)
        {
            try
            {
                this.sqliteDbCustomReader.close();
            } catch (SQLException e)
            {                
                LOGGER.error("Error closing custom Sqlite reader", e);
            }
        }
    }
    
    /**
     * Live map keyed by UUID; callers add and remove entries directly.
     */
    public Map<String, RetryOperationMeta> getEntitiesToRetryGeneration()
    {
        return entitiesToRetryGeneration;
    }
    
    /**
     * Action and entity class of an entity whose generation is retried.
     */
    public static class RetryOperationMeta 
    {
        private final ActionType action;
        private final Class<? extends ConfigEntity> entityClass;
        
        /**
         * Package-private, so only classes in this package can create retry entries.
         */
        RetryOperationMeta(ActionType action, Class<? extends ConfigEntity> entityClass) 
        {
            this.action = action;
            this.entityClass = entityClass;
        }
        
        public Class<? extends ConfigEntity> getEntityClass() 
        {
            return this.entityClass;
        }
        
        public ActionType getAction() 
        {
            return this.action;
        }
    }
}

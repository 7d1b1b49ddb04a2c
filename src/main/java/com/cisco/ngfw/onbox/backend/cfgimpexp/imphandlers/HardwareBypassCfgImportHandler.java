/*
 * Imports hardware bypass entries only as edits of rows already in the database, loading the
 * stored entries once per import context into a cache. findPreImportIdEntityInfo rejects delete
 * actions and an empty database, then matches each incoming entry to a stored one by bypass pair
 * and returns that stored entry's pre-import id info. beforeSanitizeEntity then replaces the
 * incoming interface references with copies built from the matched stored entry.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HardwareBypassCfgImportHandler extends ConfigImportHandlerBase<HardwareBypass> {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(HardwareBypassCfgImportHandler.class);

    /**
     * Key under which the uuid-to-entity map of stored entries is cached in the import context.
     */
    public static final String CACHE_KEY_HARDWARE_BYPASS_PRE_IMPORT = "HardwareBypassPreImport";

    /**
     * The first call in an import context loads every stored HardwareBypass into a uuid map and
     * caches it, and later calls reuse that map. An empty or missing result is cached as an empty
     * map, so the repository is not queried again.
     */
    private Map<String, HardwareBypass> getPreImportHardwareBypassMap(CfgImportContext importContext) {
        @SuppressWarnings("unchecked")
        Map<String, HardwareBypass> cachedMap = (Map<String, HardwareBypass>) importContext
                .getCachedData(CACHE_KEY_HARDWARE_BYPASS_PRE_IMPORT);
        if (cachedMap == null) {
            EntityList<HardwareBypass> el = configurationEntityRepository.getAll(HardwareBypass.class,
                    new RepositoryParam().numRefLevels(-1).userName(""));
            if (el == null || el.getCount() <= 0L) {
                cachedMap = new HashMap<>(0);
            }else {
                cachedMap = new HashMap<>(el.getEntities().size());
                for (HardwareBypass obj : el.getEntities()) {
                    cachedMap.put(obj.getUuid(), obj);
                }
            }
            importContext.putCachedData(CACHE_KEY_HARDWARE_BYPASS_PRE_IMPORT, cachedMap);
        }
        return cachedMap;
    }

    /**
     * Returns the first entry whose bypass pair equals the searched one by ==, or null when none
     * matches.
     */
    private HardwareBypass findObject(HardwareBypass objSearch, Collection<HardwareBypass> objs) {
        HardwareBypass matchObj = null;
        for (HardwareBypass obj : objs) {
            if (obj.getBypassPair() == objSearch.getBypassPair()) {
                matchObj = obj;
                break;
            }
        }
        return matchObj;
    }

    private HardwareBypass findAndCheckObject(HardwareBypass objSearch, Collection<HardwareBypass> objs)
            throws ConfigImportFailedException {
        HardwareBypass matchObj = findObject(objSearch, objs);
        if (matchObj == null) {
            String msg = String.format("Failed to find HardwareBypass object with bypass-pair %s", objSearch.getBypassPair());
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        return matchObj;
    }

    @Override
    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends HardwareBypass> modelClass,
            JsonNode jsonNode, ImportEntityWrapper entityWrapper, CfgImportContext importContext)
        throws ConfigImportFailedException {
        // The comparison ignores case, so "delete" is rejected too.
        boolean isDeleteAction = "DELETE".equalsIgnoreCase(entityWrapper.getAction());
        if (isDeleteAction) {
            String msg = "Cannot delete HardwareBypass object";
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        Map<String, HardwareBypass> preImportMap = getPreImportHardwareBypassMap(importContext);
        // With no stored entries no match is possible, so the import fails here.
        if (preImportMap == null || preImportMap.isEmpty()) {
            String msg = "Cannot create new HardwareBypass object - DB entry is not found";
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        ObjectMapper objectMapper = importContext.getObjectMapper();
        HardwareBypass javaObj = null;
        try {
            // The JSON is converted only to read its bypass pair for matching.
            javaObj = objectMapper.treeToValue(jsonNode, HardwareBypass.class);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to deserialize HardwareBypass object", e);
            throw new ConfigImportFailedException("Invalid JSON data for HardwareBypass entry.");
        }
        HardwareBypass matchObj = findAndCheckObject(javaObj, preImportMap.values());
        // Looked up by the stored entry's uuid, so the incoming entry maps to that row whatever
        // uuid it carries.
        return importContext.getPreImportIdEntityInfoCache().getEntryByUuid(matchObj.getUuid());
    }

    @Override
    public boolean beforeSanitizeEntity(HardwareBypass entityToSanitize,
            CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // The superclass result is kept and returned after the interface swap.
        boolean result = super.beforeSanitizeEntity(entityToSanitize, importContext, entityRow);

        Map<String, HardwareBypass> preImportMap = getPreImportHardwareBypassMap(importContext);
        HardwareBypass matchObj = findObject(entityToSanitize, preImportMap.values());

        // The matched stored entry must have interface refs; a missing or empty set fails the
        // import.
        if (matchObj.getInterfaces() == null || matchObj.getInterfaces().isEmpty()) {
            LOGGER.error("HardwareBypass object in DB does not have interfaces refs: {}", matchObj);
            throw new ConfigImportFailedException("Un-expected HardwareBypass in database: " + matchObj);
        }
        // use DB interface refs to replace the interface refs in the import data
        entityToSanitize.setInterfaces(new HashSet<>(matchObj.getInterfaces().size()));
        for (PhysicalInterface intfRef :  matchObj.getInterfaces()) {
            PhysicalInterface newRef = new PhysicalInterface();
            newRef.setUuid(intfRef.getUuid());
            // Model DB requires both Name and HardwareName set properly
            newRef.setHardwareName(intfRef.getHardwareName());
            newRef.setName(intfRef.getName());
            entityToSanitize.getInterfaces().add(newRef);
        }
        return result;
    }

}

/*
 * Imports SubInterface entities on top of the contained-object base and sends interface-specific
 * work to static helpers on NetworkInterfaceImportHandlerBase. Those helpers extract fields for
 * the pre-import feature id map and run the shared post-save step. Reference resolution first
 * tries to match by hardware name and uses the base class lookup only when that finds nothing. A
 * failed fallback is rethrown with the helper's own resolve-failure message.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SubInterfaceCfgImportHandler extends ContainedObjectCfgImportHandlerBase<SubInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubInterfaceCfgImportHandler.class);

    /**
     * Starts an empty map with capacity 1, lets the helper fill it from the pre-import query row
     * for the given model class, and returns it.
     */
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends SubInterface> modelClass, Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<>(1);
        NetworkInterfaceImportHandlerBase.extractFieldsInPreImportFeatureIdMap(modelClass, queryResultMap, map);
        return map;
    }

    @Override
    public void afterSaveSanitizedEntity(SubInterface sanitizedEntity, ActionType action,
                                            CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        NetworkInterfaceImportHandlerBase.doAfterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
        // The shared network-interface post-save step runs before the base class's own
        // afterSaveSanitizedEntity, and an exception from it stops the base step from running.
        super.afterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
    }

    @Override
    public IdEntityReferenceDetail findReferenceDetail(CfgImportContext importContext, SubInterface referenceShellObject)
            throws ConfigImportFailedException {

        // A non-null hardware-name match is returned at once, so the logical-name lookup in the
        // base class is only a fallback.
        IdEntityReferenceDetail hwNameDetail = NetworkInterfaceImportHandlerBase.findReferenceDetailByHardwareName(importContext, referenceShellObject);
        if (hwNameDetail != null) {
            return hwNameDetail;
        } else {
            try {
                return super.findReferenceDetail(importContext, referenceShellObject);
            } catch (ConfigImportFailedException e) {
                LOGGER.error("faile to match by logical name", e);
                // The base failure is logged with its cause, then replaced by an exception
                // carrying the helper's resolve-failure message for this shell object; the
                // original exception is not chained.
                throw new ConfigImportFailedException(NetworkInterfaceImportHandlerBase.generateResolveRefFailureMsg(referenceShellObject));
            }
        }
    }
}

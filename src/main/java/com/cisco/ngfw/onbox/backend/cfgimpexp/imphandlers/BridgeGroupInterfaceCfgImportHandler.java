/*
 * Imports bridge group interface entities as a singleton handler whose UUID is not fixed, adding
 * network-interface behaviour through static helpers in NetworkInterfaceImportHandlerBase. The
 * feature-id map gets the helper's fields plus bridgeGroupId. References are matched by hardware
 * name first, then by the superclass's name/UUID matching, and otherwise fail with
 * ConfigImportFailedException. Before save the managed id is sanitized, and setManagedIdForEntity
 * writes a new id back into bridgeGroupId.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BridgeGroupInterfaceCfgImportHandler
        extends SingletonNonFixedUuidImportHandlerBase<BridgeGroupInterface>
        implements ConfigEntityWithManagedIdCfgImportHandler<BridgeGroupInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeGroupInterfaceCfgImportHandler.class);

    /**
     * Map key for the bridge group id; getFeatureIdFieldName returns this same name, so the map
     * key and the reported field name stay in step.
     */
    public static final String FEATURE_FIELD_BRIDGE_GROUP_ID = "bridgeGroupId";

    public Map<String, String> getPreImportFeatureIdMap(
            Class<? extends BridgeGroupInterface> modelClass, Map<String, Object> queryResultMap) {
        // Insertion order is kept, so fields added by the interface helper come before
        // bridgeGroupId; the capacity of 2 is only a starting size.
        Map<String, String> map = new LinkedHashMap<>(2);
        NetworkInterfaceImportHandlerBase.extractFieldsInPreImportFeatureIdMap(
                modelClass, queryResultMap, map);

        Object bridgeGroupIdObj = queryResultMap.get(FEATURE_FIELD_BRIDGE_GROUP_ID);
        // A missing or null value is stored as a null entry rather than left out; a value such as
        // Integer 7 becomes "7".
        map.put(FEATURE_FIELD_BRIDGE_GROUP_ID, (bridgeGroupIdObj == null) ? null : bridgeGroupIdObj.toString());

        return map;
    }

    @Override
    public void afterSaveSanitizedEntity(
            BridgeGroupInterface sanitizedEntity, ActionType action, CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {

        NetworkInterfaceImportHandlerBase.doAfterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
        // If the interface helper throws, this superclass after-save step does not run.
        super.afterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
    }

    @Override
    public IdEntityReferenceDetail findReferenceDetail(
            CfgImportContext importContext, BridgeGroupInterface referenceShellObject)
            throws ConfigImportFailedException {

        //try to match by hardware-name first
        IdEntityReferenceDetail hwNameDetail =
                NetworkInterfaceImportHandlerBase.findReferenceDetailByHardwareName(importContext, referenceShellObject);
        if (hwNameDetail != null) {
            return hwNameDetail;  //found by hardware-name
        }

        //try to match by name/uuid, as the value from hardware-name could be interface names sometimes
        try {
            // Whatever the superclass returns, including null, is passed back as is; only its
            // exception falls through to the failure below.
            return super.findReferenceDetail(importContext, referenceShellObject);
        } catch (ConfigImportFailedException e) {
            LOGGER.error("faile to match by logical name", e);
        }

        // we failed to match the netowrk interface, we throw an exception
        throw new ConfigImportFailedException(
            NetworkInterfaceImportHandlerBase.generateResolveRefFailureMsg(referenceShellObject) );
    }

    @Override
    public void setManagedIdForEntity(BridgeGroupInterface sanitizedEntity, Long newId) {
        // Narrowing with intValue keeps 5L as 5 but wraps values outside the int range; a null id
        // sets bridgeGroupId to null.
        sanitizedEntity.setBridgeGroupId((null == newId) ? null : newId.intValue());
    }

    public String getFeatureIdFieldName() {
        return FEATURE_FIELD_BRIDGE_GROUP_ID;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(
            BridgeGroupInterface sanitizedEntity, CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {

        // The managed id is sanitized before the superclass hook runs.
        this.sanitizeManagedId(sanitizedEntity, importContext);
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }

}

/*
 * Import handler for network objects that treats the fqdnId field as their managed id. It reports
 * that field name, reads the field from pre-import query rows into a feature-id map and writes a
 * new value into an entity. Just before save, it runs managed-id sanitizing for FQDN-subtype
 * objects only. Edits go through the create path.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Importer handler for {@link NetworkObject}.<br>
 *
 * {@link #getFeatureIdFieldName()} defines the managed-ID field in {@link NetworkObject},
 * which is sanitized for FQDN objects.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NetworkObjectCfgImportHandler extends ConfigImportHandlerBase<NetworkObject> 
        implements ConfigEntityWithManagedIdCfgImportHandler<NetworkObject> {

    public static final String FEATURE_FIELD_FQDN_ID = "fqdnId";

    public Map<String, String> getPreImportFeatureIdMap(Class<? extends NetworkObject> modelClass,
                                                        Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<String, String>(1);

        // The key is always put, even when the row has no fqdnId, so the map then holds one entry
        // with a null value; a numeric 42 in the row becomes the string "42".
        Object fqdnIdObj = queryResultMap.get(FEATURE_FIELD_FQDN_ID);
        map.put(FEATURE_FIELD_FQDN_ID, (fqdnIdObj == null) ? null : fqdnIdObj.toString());

        return map;
    }

    @Override
    public void setManagedIdForEntity(NetworkObject sanitizedEntity, Long newId) {
        sanitizedEntity.setFqdnId(newId);
    }

    public String getFeatureIdFieldName() {
        return FEATURE_FIELD_FQDN_ID;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(NetworkObject sanitizedEntity, CfgImportContext importContext,
                                             SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // do this only for FQDN objects
        if (NetworkObjectType.FQDN.equals(sanitizedEntity.getSubType())) {
            // A null subtype fails the equals check, so only objects of subtype FQDN are
            // sanitized; all others reach the base hook with their fqdnId untouched.
            sanitizeManagedId(sanitizedEntity, importContext);
        }
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }
    // edits are handled the same way as creates
    @Override
    public void editAction(NetworkObject sanitizedEntity, CfgImportContext cfgImportContext){
        // The entity goes to createAction unchanged, and the base editAction is never called for
        // network objects.
        createAction(sanitizedEntity, cfgImportContext);
    }
}

/*
 * Builds the pre-import feature id map for identity realm models by reading the realmId value out
 * of a database query result row.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdentityRealmBase;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Import Handler for IdentityRealmBase
 *
 * @param <T>
 */
public abstract class IdentityRealmBaseImportHandlerBase<T extends IdentityRealmBase> extends ConfigImportHandlerBase<T> {
    public static final String FEATURE_FIELD_REALM_ID = "realmId";

    public Map<String, String> getPreImportFeatureIdMap(final Class<? extends T> modelClass,
            final Map<String, Object> queryResultMap) {

        final Map<String, String> map = new HashMap<>(1);
         Object realmIdObj = queryResultMap.get(FEATURE_FIELD_REALM_ID);
        // A missing or null realmId still produces a map entry with a null value; any other value
        // is stored as its toString form, so Integer 5 becomes "5".
        map.put(FEATURE_FIELD_REALM_ID, realmIdObj == null ? null : realmIdObj.toString());
        return map;
    }

}

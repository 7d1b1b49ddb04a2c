/*
 * Describes ApplicationBase entities to the importer without importing them.
 * shouldImportEntityClass returns false, while getPreImportFeatureIdMap still reports the existing
 * appId under the appId key, as text or as null when it is absent.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ApplicationBase;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ApplicationBaseCfgImportHandler extends ConfigImportHandlerBase<ApplicationBase> {

    public static final String FEATURE_FIELD_APP_ID = "appId";

    @Override
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends ApplicationBase> modelClass,
            Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<String, String>(1);
        Object appIdObj = queryResultMap.get(FEATURE_FIELD_APP_ID);
        // Example: an appId of 676 in the query result becomes "676", and a missing value maps to
        // null.
        map.put(FEATURE_FIELD_APP_ID, appIdObj == null ? null : appIdObj.toString());
        return map;
    }

    @Override
    protected boolean shouldImportEntityClass() {
        // ApplicationBase is not directly imported.
        return false;
    }
}

/*
 * Imports access rules as contained objects whose ruleId is a managed feature id. Before each rule
 * is saved, sanitizeManagedId runs first, and then the contained-object base logic runs; the base
 * logic's boolean result is returned. getPreImportFeatureIdMap hands field extraction from the
 * existing row to the shared rule-base helper.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.AccessRule;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class AccessRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<AccessRule> implements ConfigEntityWithManagedIdCfgImportHandler<AccessRule>{

    @Override
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends AccessRule> modelClass,
            Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<String, String>(1);
        // The static helper reads the relevant fields for modelClass out of queryResultMap and
        // writes them into map.
        FTDRuleBaseImportHandlerBase.extractFieldsInPreImportFeatureIdMap(modelClass, queryResultMap, map);
        return map;
    }

    @Override
    public void setManagedIdForEntity(AccessRule sanitizedEntity, Long newId) {
        sanitizedEntity.setRuleId(newId);
    }

    @Override
    public String getFeatureIdFieldName() {
        // Names the same property that setManagedIdForEntity writes, ruleId.
        return "ruleId";
    }

    @Override
    public boolean beforeSaveSanitizedEntity(AccessRule sanitizedEntity, CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)  throws ConfigImportFailedException{
        // Runs before the base call, so the base logic sees the entity with its managed id already
        // sanitized.
        sanitizeManagedId(sanitizedEntity, importContext);
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }

}

/*
 * Import handler for contained SSL rules whose managed id is the ruleId field. It builds the
 * pre-import feature-id map through the rule-base helper, names ruleId as the feature field and
 * sets a new id on an entity. It sanitizes that id for every rule before the base save hook runs.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Importer handler for {@link SSLRule}.<br>
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SSLRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<SSLRule>
        implements ConfigEntityWithManagedIdCfgImportHandler<SSLRule> {

    public Map<String, String> getPreImportFeatureIdMap(Class<? extends SSLRule> modelClass,
                                                        Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<String, String>(1);
        // Shares its extraction with the rule-base handlers, so the SSL rule's pre-import map
        // carries the same keys as theirs.
        FTDRuleBaseImportHandlerBase.extractFieldsInPreImportFeatureIdMap(modelClass, queryResultMap, map);
        return map;
    }

    @Override
    public void setManagedIdForEntity(SSLRule sanitizedEntity, Long newId) {
        sanitizedEntity.setRuleId(newId);
    }

    public String getFeatureIdFieldName() {
        return "ruleId";
    }

    @Override
    public boolean beforeSaveSanitizedEntity(SSLRule sanitizedEntity, CfgImportContext importContext,
                                             SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // do general handling
        sanitizeManagedId(sanitizedEntity, importContext);
        // Unlike network objects, which are filtered by subtype, every rule is sanitized, and the
        // base hook only sees the rule after that step.
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }
}

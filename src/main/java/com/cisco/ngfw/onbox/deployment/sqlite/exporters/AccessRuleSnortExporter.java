/*
 * Exports access rules as JSON built from a deep copy of the rule, leaving the caller's entity
 * unchanged. On that copy the source and destination networks are resolved and the URL category
 * matchers get their reputations rewritten. Writing the row and choosing the table are left to the
 * base exporter. Any change to a network object marks the rule for re-export.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.AccessRuleEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.springframework.stereotype.Component;

@Component
public class AccessRuleSnortExporter extends BasePolicyObjectSnortExporter<AccessRule> {
    @Override
    protected String getDescription(AccessRule configEntity) {
        // The description column carries the rule id, e.g. ruleId 5 gives "AccessRule with ruleId
        // 5".
        return "AccessRule with ruleId " + configEntity.getRuleId();
    }

    protected Class<?> getEODataClass() {
        return AccessRuleEOData.class;
    }

    @Override
    protected String serializeEntityToJson(AccessRule configEntity, final DeltaGenContext context) {
        // Both preparation steps work on the clone, so rewriting reputations never touches the
        // stored entity; objectMapper then maps the prepared clone to AccessRuleEOData.
        AccessRule accessRuleClone = resolveNetworkReferences(configEntity, context);
        updateAccessRule(accessRuleClone, context);
        AccessRuleEOData ruleData = (AccessRuleEOData) objectMapper.convertValue(accessRuleClone, getEODataClass());
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(ruleData);
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces unchecked and aborts this export.
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    /**
     * Re-exports the access rule whenever a network object it may reference changes.
     */
    @Override
    public boolean shouldExportOnDependencyChange(IncomingEntityMetadata affectedMetadata, ConfigEntity updatedTarget, ConfigEntity deployedTarget, RepositoryParam param) {
        // Ignores the metadata, the deployed target and the param; only the runtime type of the
        // updated target decides.
        return updatedTarget instanceof NetworkObjectBase;
    }

    private AccessRule resolveNetworkReferences(AccessRule accessRule, DeltaGenContext context) {
        // SerializationUtils.clone deep-copies through Java serialization, so the rule and
        // everything it holds must be Serializable.
        AccessRule accessRuleClone = (AccessRule) SerializationUtils.clone(accessRule);
        accessRuleClone.setSourceNetworks(resolveNetworkReferences(accessRuleClone.getSourceNetworks(), context));
        accessRuleClone.setDestinationNetworks(resolveNetworkReferences(accessRuleClone.getDestinationNetworks(), context));
        return accessRuleClone;
    }

    protected void updateAccessRule(AccessRule accessRule, DeltaGenContext context) {
        // A missing filter, null categories or an empty list all yield an empty list, so no
        // matcher is updated.
        List<URLCategoryMatcher> urlCategoryMatchers = Optional.of(accessRule)
                .map(AccessRule::getUrlFilter)
                .map(EmbeddedURLFilter::getUrlCategories)
                .filter(CollectionUtils::isNotEmpty)
                .orElse(Collections.emptyList());
        urlCategoryMatchers.forEach(urlCategoryMatcher -> updateURLReputation(urlCategoryMatcher, context));
    }
}

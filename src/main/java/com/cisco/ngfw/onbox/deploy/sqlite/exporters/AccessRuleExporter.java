/*
 * Exports single access rules to the SQLite tables, resolving each rule's source and destination
 * network references before the base class serializes it.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.AccessRuleEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.AccessRule;

import org.springframework.stereotype.Component;

@Component
public class AccessRuleExporter extends ObjectExporterBase<AccessRule> {

    @Override
    protected String getName(AccessRule configEntity) {
        return configEntity.getName();
    }

    @Override
    protected String getDescription(AccessRule configEntity) {
        return "AccessRule with ruleId " + configEntity.getRuleId();
    }

    @Override
    protected Class<?> getEODataClass() {
        return AccessRuleEOData.class;
    }

    @Override
    protected String serializeEntityToJson(AccessRule configEntity, DeployRuntime deployRuntime) {
        // Replaces the rule's own network sets in place, so the entity keeps the resolved networks
        // after export.
        configEntity.setSourceNetworks(resolveNetworkReferences(configEntity.getSourceNetworks(), deployRuntime));
        configEntity.setDestinationNetworks(resolveNetworkReferences(configEntity.getDestinationNetworks(), deployRuntime));
        return super.serializeEntityToJson(configEntity, deployRuntime);
    }

    @Override
    public boolean shouldWeExport(AccessRule configEntity, DeployRuntime deployRuntime, boolean isAffected) {
        // A rule is exported only when some source or destination network is deploying, as
        // reported by isAnyNetworkDeploying.
        return  isAnyNetworkDeploying(configEntity.getSourceNetworks(), deployRuntime)
                || isAnyNetworkDeploying(configEntity.getDestinationNetworks(), deployRuntime);
    }
}

/*
 * Exports an IdentityPolicy together with the identity rules contained in it.
 * serializeEntityToJson walks the rules the deploy runtime lists under the policy's UUID and
 * resolves their source and destination network references. It then wraps the policy and rules in
 * IdentityPolicyWrapper and converts that into IdentityPolicyEOData before writing JSON.
 * shouldWeExport decides whether the policy goes out at all by inspecting the same contained rules
 * for a deploying realm or network.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ContainedIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.IdentityPolicyEOData;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.springframework.stereotype.Component;

@Component
public class IdentityPolicyExporter extends ObjectExporterBase<IdentityPolicy> {

    /**
     * Pairs the policy with its rules so the object mapper can convert both into one
     * IdentityPolicyEOData; the conversion reads the public fields.
     */
    public static class IdentityPolicyWrapper {
        public IdentityPolicy identityPolicy;
        public Iterable<IdentityRule> identityRules;

        public IdentityPolicyWrapper(IdentityPolicy identityPolicy, Iterable<IdentityRule> identityRules) {
            this.identityPolicy = identityPolicy;
            this.identityRules = identityRules;
        }
    }

    @Override
    protected void doExportObject(IdentityPolicy configEntity, Connection connection, PreparedStatement insertObjectStatement,
            PreparedStatement insertPolicyStatement, PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime)
            throws SQLException {

        // Serialization and insertion use only the policy and object statements; the connection
        // and raw-data statement are not used.
        String jsonData = serializeEntityToJson(configEntity, deployRuntime);
        insertJsonIntoDatabase(configEntity, jsonData, insertPolicyStatement, insertObjectStatement);
    }


    @Override
    protected String serializeEntityToJson(IdentityPolicy configEntity, DeployRuntime deployRuntime) {

        // The iterable is walked here to rewrite network references and then handed to the
        // wrapper, which walks it again during conversion.
        Iterable<IdentityRule> idRuleIter = new ContainedIterable<IdentityRule>(deployRuntime, configEntity.getUuid());

        for (IdentityRule rule: idRuleIter) {
            // resolve network references
            rule.setSourceNetworks(resolveNetworkReferences(rule.getSourceNetworks(), deployRuntime));
            rule.setDestinationNetworks(resolveNetworkReferences(rule.getDestinationNetworks(), deployRuntime));
        }

        IdentityPolicyWrapper wrapper = new IdentityPolicyWrapper(configEntity, idRuleIter);
        // The cast holds because getEODataClass returns IdentityPolicyEOData.
        IdentityPolicyEOData policyData = (IdentityPolicyEOData) objectMapper.convertValue(wrapper, getEODataClass());

        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(policyData);
        } catch (JsonProcessingException e) {
            // A JSON write failure becomes an unchecked IllegalStateException, since this override
            // declares no checked exception.
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    @Override
    protected String getName(IdentityPolicy configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return IdentityPolicyEOData.class;
    }

    @Override
    protected boolean isPolicy() {
        return true;
    }

    @Override
    public boolean shouldWeExport(IdentityPolicy configEntity, DeployRuntime deployRuntime, boolean isAffectedEntity) {
        // The decision rests only on the contained rules; the isAffectedEntity flag is not
        // consulted, and a policy without rules returns false.
        Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor().getContainedObjectEntries(configEntity.getUuid());

        while (it.hasNext()) {
            // Each entry's deploying or deployed entity is cast to IdentityRule, so every
            // contained entry must be an identity rule.
            IdentityRule rule = (IdentityRule) it.next().getDeployingOrDeployedEntity();

            // If the realm referenced by the identity rule is being deployed, the policy has to be exported
            if (null != rule.getRealm() && ObjectState.DEPLOYING.equals(rule.getRealm().getObjectState())) {
                return true;
            }

            // If any of the source or destination networks of the identity rule is being deployed
            if (isAnyNetworkDeploying(rule.getSourceNetworks(), deployRuntime) || isAnyNetworkDeploying(rule.getDestinationNetworks(), deployRuntime)) {
                // The first rule with any deploying source or destination network ends the scan;
                // later rules are not inspected.
                return true;
            }
        }

        return false;
    }

}

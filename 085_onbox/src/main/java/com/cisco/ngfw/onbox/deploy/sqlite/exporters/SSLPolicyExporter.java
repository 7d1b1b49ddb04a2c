/*
 * Exports the single SSL policy into the SQLite deploy tables as a JSON row. shouldWeExport
 * decides whether an unaffected policy still has to be re-exported, by looking at the first access
 * policy entry, its identity policy and the network and application filters of the SSL rules.
 * doExportObject runs queryObjectMapTables, then serializeEntityToJson, then the insert, then
 * clears objectInfoHolder. serializeEntityToJson reads that holder, so it must run between those
 * steps. Serialization gathers the policy, identity rules, certificates and fully resolved SSL
 * rules into an SSLPolicyWrapper, which is converted to SSLPolicyEOData and written as a string.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ContainedIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.SSLPolicyEOData;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SSLPolicyExporter extends PolicyExporterBase<SSLPolicy> {
    
    /**
     * Decides whether the ssl policy has to be exported: when an identity policy is added to or removed
     * from the access policy, when the identity policy is deploying, or when a network or application
     * filter used by one of the ssl rules is deploying.
     * @param configEntity config entity
     * @param deployRuntime deployRuntime
     * @param isAffected whether the entity is affected by the deployment
     * @return true if the ssl policy has to be exported
     */
    @Override
    public boolean shouldWeExport(SSLPolicy configEntity, DeployRuntime deployRuntime, boolean isAffected) {
        // An affected policy is always exported; every check below runs only for an unaffected
        // one.
        if (isAffected) {
            return true;
        }
        // Only the first AccessPolicy entry is examined. With no entry at all the method returns
        // false before the rule filters are checked.
        Iterator<ConfigEntityDeployEntry> entryIter = deployRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByLeafType(AccessPolicy.class);
        if (!entryIter.hasNext()) {
           return false;
        }
        
        ConfigEntityDeployEntry entry = entryIter.next();
        AccessPolicy acp = (AccessPolicy) entry.getDeployingOrDeployedEntity();
        // The attach/detach check needs a deployed copy to compare against, so it is skipped when
        // the access policy is not deploying or has never been deployed.
        if (ObjectState.DEPLOYING.equals(acp.getObjectState())) {
            AccessPolicy deployedAcp = (AccessPolicy)entry.getDeployedEntity();
            if (deployedAcp != null) {
               IdentityPolicy deployingIdp = acp.getIdentityPolicy();
               IdentityPolicy deployedIdp = deployedAcp.getIdentityPolicy();
               // Fires only when exactly one side has an identity policy: deploying has one and
               // deployed has none, or the reverse. Two different non-null identity policies do
               // not trigger it here.
               if ((null == deployingIdp && null != deployedIdp) || (null != deployingIdp && null == deployedIdp)) {
                 return true;
               }
            }
        }
        
        // A change inside the attached identity policy also forces the export, even when the
        // attachment itself did not change.
        if ((null != acp.getIdentityPolicy()) && ObjectState.DEPLOYING.equals(acp.getIdentityPolicy().getObjectState())) {
          return true;
        }
        
        // Walks the entries contained under this policy's UUID. The cast below assumes every
        // contained entry is an SSLRule.
        Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor().
                getContainedObjectEntries(configEntity.getUuid());
        
        while (it.hasNext()) {
            SSLRule sslRule = (SSLRule)it.next().getDeployingOrDeployedEntity();
            // A deploying network in either the source or the destination list is enough to
            // re-export.
            if (isAnyNetworkDeploying(sslRule.getSourceNetworks(), deployRuntime) ||
                    isAnyNetworkDeploying(sslRule.getDestinationNetworks(), deployRuntime))  {
                   return true;
            }
            
            // The null and empty guards keep the stream from running on a missing filter list. One
            // DEPLOYING application filter is enough to return true.
            if (null != sslRule.getEmbeddedAppFilter() && null != sslRule.getEmbeddedAppFilter().getApplicationFilters()
                    && !sslRule.getEmbeddedAppFilter().getApplicationFilters().isEmpty() &&
                    sslRule.getEmbeddedAppFilter().getApplicationFilters().stream()
                           .anyMatch(f ->  ObjectState.DEPLOYING.equals(f.getObjectState()))) {
                        return true;
            }
        }
        
        // The entity is not affected, so the result depends only on the access policy,
        // identity policy and rule filters.
        return false;
    }

    @Override
    protected void doExportObject(SSLPolicy configEntity, Connection connection,
                                  PreparedStatement insertObjectStatement,
                                  PreparedStatement insertPolicyStatement,
                                  PreparedStatement insertRawDataStatement,
                                  DeployRuntime deployRuntime) throws SQLException {
        // Runs before serialization because serializeEntityToJson reads objectInfoHolder.get().
        queryObjectMapTables(configEntity, connection);
        
        String jsonData = serializeEntityToJson(configEntity, deployRuntime);
        insertJsonIntoDatabase(configEntity, jsonData, insertPolicyStatement, insertObjectStatement);
        // Clearing the holder after the insert keeps this policy's object info from reaching the
        // next entity serialized through it.
        objectInfoHolder.remove();
    }
    

    @Override
    protected String serializeEntityToJson(SSLPolicy configEntity, DeployRuntime deployRuntime) {
        IdentityPolicy identityPolicy = null;
        // The access policy is fetched by a fixed UUID. Its first-level references are then
        // resolved so that getIdentityPolicy yields an object whose UUID can be used.
        AccessPolicy accessPolicy = (AccessPolicy)deployRuntime.getDeployingOrDeployedEntityByUuid("c78e66bc-cb57-43fe-bcbf-96b79b3475b3");
        accessPolicy = (AccessPolicy)deployRuntime.resolveFirstLevelReferences(accessPolicy, true);
        // Stays null when the access policy has no identity policy, so the wrapper then carries
        // null identityRules.
        Iterable<IdentityRule> idRuleIter = null;
        if (accessPolicy.getIdentityPolicy() != null) {
            idRuleIter = new ContainedIterable<>(deployRuntime, 
                    accessPolicy.getIdentityPolicy().getUuid());
        }
        
        ExternalCACertificateGroup certGroup = (ExternalCACertificateGroup)deployRuntime.getDeployingOrDeployedEntityByUuid("49adf398-c01d-11e6-be59-51eddb69b996");
        InternalCACertificate defaultInternalCACert = (InternalCACertificate)deployRuntime.getDeployingOrDeployedEntityByUuid("b60f40b1-de7d-11e6-95cc-8df03525963b");
        // setNeedFullyResolved(true) asks the iterable for fully resolved rules. The cast holds
        // because the variable was just built as a ContainedIterable.
        Iterable<SSLRule> sslRuleIter = new ContainedIterable<>(deployRuntime, configEntity.getUuid());
        ((ContainedIterable<SSLRule>)sslRuleIter).setNeedFullyResolved(true);
        
        SSLPolicyWrapper wrapper =  new SSLPolicyWrapper(configEntity, objectInfoHolder.get(),
                certGroup, idRuleIter, defaultInternalCACert, sslRuleIter);
        // Two steps: convertValue maps the wrapper's getter properties onto the EO data class, and
        // objectWriter then renders that object as the stored string.
        SSLPolicyEOData policyData = (SSLPolicyEOData) objectMapper.convertValue(wrapper, getEODataClass());
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(policyData);
        } catch (JsonProcessingException e) {
            // The checked exception is rethrown unchecked, so callers see an IllegalStateException
            // rather than an SQLException.
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }
    
    /**
     * Bean whose getters supply the properties that objectMapper.convertValue reads. sslPolicy and
     * objectInfo can be set only through the full constructor; the other four also have setters.
     */
    public static class SSLPolicyWrapper {
        private SSLPolicy sslPolicy;
        private List<ObjectInfo> objectInfo;
        
        private ExternalCACertificateGroup certGroup;
        private Iterable<IdentityRule> identityRules;
        private InternalCACertificate defaultInternalCACertificate;
        private Iterable<SSLRule> sslRules;

        public SSLPolicyWrapper() {
        }
      
        public SSLPolicyWrapper(SSLPolicy sslPolicy, List<ObjectInfo> objectInfo,
                ExternalCACertificateGroup certGroup, Iterable<IdentityRule> identityRules,
                InternalCACertificate defaultInternalCACertificate, Iterable<SSLRule> sslRules) {
            this.sslPolicy = sslPolicy;
            this.objectInfo = objectInfo;
            
            this.certGroup = certGroup;
            this.identityRules = identityRules;
            this.defaultInternalCACertificate = defaultInternalCACertificate;
            this.sslRules = sslRules;
        }
        
        public SSLPolicy getSslPolicy() {
            return sslPolicy;
        }
        public List<ObjectInfo> getObjectInfo() {
            return objectInfo;
        }
        
        public ExternalCACertificateGroup getCertGroup() {
            return certGroup;
        }

        public void setCertGroup(ExternalCACertificateGroup certGroup) {
            this.certGroup = certGroup;
        }

        public Iterable<IdentityRule> getIdentityRules() {
            return identityRules;
        }

        public void setIdentityRules(Iterable<IdentityRule> identityRules) {
            this.identityRules = identityRules;
        }

        public InternalCACertificate getDefaultInternalCACertificate() {
            return defaultInternalCACertificate;
        }

        public void setDefaultInternalCACertificate(InternalCACertificate defaultInternalCACertificate) {
            this.defaultInternalCACertificate = defaultInternalCACertificate;
        }

        public Iterable<SSLRule> getSslRules() {
            return sslRules;
        }

        public void setSslRules(Iterable<SSLRule> sslRules) {
            this.sslRules = sslRules;
        }
    }

    @Override
    protected String getDescription(SSLPolicy configEntity) {
        // Every SSL policy gets this same description, whatever its content.
        return "Default SSLPolicy";
    }

    @Override
    protected String getName(SSLPolicy configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return SSLPolicyEOData.class;
    }

}

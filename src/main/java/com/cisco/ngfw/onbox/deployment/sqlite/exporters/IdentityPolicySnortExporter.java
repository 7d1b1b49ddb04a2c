/*
 * Exports an identity policy together with its rules as one JSON document. serializeEntityToJson
 * walks the rules from a ContainedCrudIterable built on the repository and the policy, replaces
 * each rule's source and destination networks with resolved sets, and serializes policy and rules
 * together in an IdentityPolicyWrapper. isPolicy answers true for any class, and
 * shouldExportOnDependencyChange always answers false.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ContainedCrudIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.IdentityPolicyEOData;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Component;

@Component
public class IdentityPolicySnortExporter extends BasePolicyObjectSnortExporter<IdentityPolicy> {
    
    private final ContainerEntityRepository containerEntityRepository;

    public IdentityPolicySnortExporter(ContainerEntityRepository containerEntityRepository) {
        this.containerEntityRepository = containerEntityRepository;
    }
    
    @Override
    protected Class<?> getEODataClass() {
        return IdentityPolicyEOData.class;
    }

    /**
     * Returns true whatever class is passed, so every entity handled here counts as a policy.
     */
    @Override
    protected boolean isPolicy(Class configEntityClass) {
        return true;
    }
    
    @Override
    protected String serializeEntityToJson(IdentityPolicy configEntity, DeltaGenContext context) {
        Iterable<IdentityRule> identityRules = new ContainedCrudIterable<>(containerEntityRepository,configEntity);  
        List<IdentityRule> resolvedIdentityRules = Lists.newArrayList();
    
        // Each rule is changed in place: its own source and destination sets are overwritten
        // before it is added, so these rule objects keep the resolved networks afterwards. The
        // list keeps the iterable's order.
        for(IdentityRule rule: identityRules){
           rule.setSourceNetworks(resolveNetworkReferences(rule.getSourceNetworks(),context));
           rule.setDestinationNetworks(resolveNetworkReferences(rule.getDestinationNetworks(),context));
           resolvedIdentityRules.add(rule);
        }
        
        IdentityPolicyWrapper wrapper = new IdentityPolicyWrapper(configEntity, resolvedIdentityRules);
        return serializeObjectToJson(wrapper);
    }

    /**
     * The public fields give the JSON its shape: identityPolicy holds the policy and identityRules
     * the resolved rule list.
     */
    public static class IdentityPolicyWrapper {
        public IdentityPolicy identityPolicy;
        public Iterable<IdentityRule> identityRules;

        public IdentityPolicyWrapper(IdentityPolicy identityPolicy, Iterable<IdentityRule> identityRules) {
            this.identityPolicy = identityPolicy;
            this.identityRules = identityRules;
        }
    }

    /**
     * A change to an entity this policy depends on does not, through this hook, cause the policy
     * to be exported again.
     */
    @Override
    public boolean shouldExportOnDependencyChange(IncomingEntityMetadata affectedMetadata, ConfigEntity updatedTarget,
                                                  ConfigEntity deployedTarget, RepositoryParam param) {
        return false;
    }

}

/*
 * Mock-data variant of the LSP bootstrap. It acts only on a full bootstrap and never calls the
 * parent, so none of the Snort version or LSP update steps run. It creates an SRU intrusion
 * policy, a user-defined intrusion policy linked to it, and an unnamed IntrusionSettings object. A
 * delta bootstrap returns without doing anything.
 */
package com.cisco.ngfw.onbox.lsp.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.services.IntrusionRuleService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LSPBootstrapMockData extends LSPBootstrap{
    private static Logger logger = LoggerFactory.getLogger(LSPBootstrapMockData.class);

    static public final String CONNECTIVITY_OVER_SECURITY = "Connectivity Over Security";
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepo;
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;
    @Autowired
    IntrusionRuleService intrusionRuleService;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * For Mock data mode, this bootstraps a default IntrusionPolicy with preset data
     * and an IntrusionSettings object.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Like the parent, only a full bootstrap installs.
        if (deltaBootstrap) {
            return;
        }
        ServiceParam param = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        RepositoryParam repoParam =
                new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SRUIntrusionPolicy sruIntrusionPolicy = new SRUIntrusionPolicy();
        // The returned instance replaces the local one, so the policy below links to the object
        // the repository gave back.
        sruIntrusionPolicy = sruIntrusionPolicyRepo.create(sruIntrusionPolicy, param);


        IntrusionPolicy ips1 = new IntrusionPolicy();
        ips1.setIsSystemDefined(false);
        // Layer and PDL UUIDs are random on each run, while the policy UUID set below is fixed.
        ips1.setLayerUuid(UUIDUtils.generateUuid());
        ips1.setPdlUuid(UUIDUtils.generateUuid());
        ips1.setSRUIntrusionPolicy(sruIntrusionPolicy);
        ips1.setName(CONNECTIVITY_OVER_SECURITY);
        ips1.setDescription("for mock bootstrap");
        // An empty set, not null, gives the policy no overridden rules.
        Set<IntrusionRuleRelation> overrides = new HashSet<>(0);
        ips1.setOverriddenRules(overrides);
        ips1.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918ccf11");

        ips1 = intrusionPolicyRepo.create(ips1, repoParam);

        // Unlike the parent's default, these settings are created with no name.
        IntrusionSettings settings = new IntrusionSettings();
        configurationEntityRepository.create(IntrusionSettings.class, settings, param);

    }
}

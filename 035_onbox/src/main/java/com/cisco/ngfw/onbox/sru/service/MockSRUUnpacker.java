/*
 * Implements SRUUnpacker for the dev and cloudmgr Spring profiles, where @Primary makes this bean
 * win over any other SRUUnpacker bean. Unpacking reads no package; instead it seeds the database
 * with fixed records: four intrusion rules, an IntrusionSettings entity, an SRU intrusion policy
 * that links the rules with per-rule states, a "Connectivity Over Security" intrusion policy
 * wrapping that SRU policy, and an IPSVariables entity. The package lookups return null and the
 * version lookup returns an empty string. Cleanup and prune both delete the ./sru working
 * directory.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.services.IntrusionRuleService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Mock SRU unpacker for testing/demo.
 *
 */
@Primary
@Component
@Profile({"dev", "cloudmgr"})
public class MockSRUUnpacker implements SRUUnpacker {

    private static Logger logger = LoggerFactory.getLogger(SRUUnpacker.class);
    final String SRUPackageDir = "./sru/";
    final String SRUWorkingDir = "./sru";
    // Used as the name of the IntrusionPolicy created in createMockPolicyAndRule.
    public static final String CONNECTIVITY_OVER_SECURITY = "Connectivity Over Security";

    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepo;
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;
    @Autowired
    IntrusionRuleService intrusionRuleService;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    // The steps run in dependency order: rules are created before the relation map keys on their
    // UUIDs, and the SRU policy is persisted before its relations are built and before the
    // IntrusionPolicy points to it. Both param objects carry an empty user name and the INTERNAL
    // request source. All UUIDs except the layer and PDL UUIDs are fixed, so every run creates
    // records with the same identifiers.
    public void createMockPolicyAndRule() throws NGFWApplicationException {
        final ServiceParam param = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        final RepositoryParam repoParam = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Create 4 rules
        IntrusionRule rule1 = new IntrusionRule();
        rule1.setGid(20);
        rule1.setSid(11);
        rule1.setRevision(1);
        rule1.setMsg("rule1");
        rule1.setUuid("000107b5-70e1-47ad-af85-6b46e8eb0658");
        this.intrusionRuleService.create(rule1, param);

        IntrusionRule rule2 = new IntrusionRule();
        rule2.setGid(5);
        rule2.setSid(12);
        rule2.setRevision(2);
        rule2.setMsg("rule2");
        rule2.setUuid("000b630b-0e0f-4777-a05e-11b130792301");
        this.intrusionRuleService.create(rule2, param);

        IntrusionRule rule3 = new IntrusionRule();
        rule3.setGid(5);
        rule3.setSid(40);
        rule3.setRevision(1);
        rule3.setMsg("rule3");
        rule3.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c16f1");
        this.intrusionRuleService.create(rule3, param);

        IntrusionRule rule4 = new IntrusionRule();
        rule4.setGid(30);
        rule4.setSid(50);
        rule4.setRevision(1);
        rule4.setMsg("rule4");
        rule4.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c1ada");
        this.intrusionRuleService.create(rule4, param);

        // Create settings
        IntrusionSettings settings = new IntrusionSettings();
        this.configurationEntityRepository.create(IntrusionSettings.class, settings, param);

        // Create Map of Rules
        Map<String, IntrusionRuleState> ruleRelations = new HashMap<>();
        // Keys are the UUIDs set on the rules above, so changing a rule's UUID also changes which
        // rule a state applies to; three distinct states cover the four rules.
        ruleRelations.put(rule1.getUuid(), IntrusionRuleState.ALERT);
        ruleRelations.put(rule2.getUuid(), IntrusionRuleState.DISABLED);
        ruleRelations.put(rule3.getUuid(), IntrusionRuleState.DROP);
        ruleRelations.put(rule4.getUuid(), IntrusionRuleState.ALERT);

        // Create Snort Policy with it
        SRUIntrusionPolicy firstTestPolicy = new SRUIntrusionPolicy();
        firstTestPolicy.setName("testpolicy1");
        firstTestPolicy.setUuid("000b630b-0e0f-4778-a07e-11b130792301");
        this.sruIntrusionPolicyRepo.create(firstTestPolicy, repoParam);
        // Relations are built only after the policy is persisted, then stored back with setRules
        // so the in-memory policy carries them when it is attached to the IntrusionPolicy below.
        Set<IntrusionRuleRelation> firstRels = this.sruIntrusionPolicyRepo.createRuleRelations(firstTestPolicy,
                ruleRelations, repoParam);
        firstTestPolicy.setRules(firstRels);

        // Create Connectivity Over Security policy
        IntrusionPolicy intrusionPolicy = new IntrusionPolicy();
        intrusionPolicy.setSRUIntrusionPolicy(firstTestPolicy);
        // Layer and PDL UUIDs are generated fresh on each run, unlike the fixed policy UUID set
        // below.
        intrusionPolicy.setLayerUuid(UUIDUtils.generateUuid());
        intrusionPolicy.setPdlUuid(UUIDUtils.generateUuid());
        intrusionPolicy.setName(CONNECTIVITY_OVER_SECURITY);
        intrusionPolicy.setDescription("for mock bootstrap");
        // An empty overridden-rule set means the states from the SRU policy's relations are the
        // only ones defined here.
        Set<IntrusionRuleRelation> rules = new HashSet<>(0);
        intrusionPolicy.setOverriddenRules(rules);
        intrusionPolicy.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918ccf11");
        this.intrusionPolicyRepo.create(intrusionPolicy, repoParam);

        // Create variables
        IPSVariables variables = new IPSVariables();
        variables.setName("variables");
        configurationEntityRepository.create(IPSVariables.class, variables, param);
    }

    @Override
    public SRUUnpackerData unpackSRUPackage(File SRUPackage, SRUUpdateType sruUpdateType) {
        try {
            // Seeding runs regardless of the package file and update type, neither of which is
            // read.
            createMockPolicyAndRule();
        } catch (NGFWApplicationException exp) {
        }

        return new SRUUnpackerData();
    }

    @Override
    public File findNewestSRUPackage(String versionPattern, SRUUnpackerData unpackedSRUData,
            SRUUpdateType sruUpdateType) {
        // Callers always receive null here, so no package is ever located.
        return null;
    }

    @Override
    public File findSRUPackage(String version) {
        return null;
    }

    @Override
    public void cleanupSRUWorkingDir() {
        // FileUtils.deleteQuietly removes ./sru recursively and does not throw if the directory is
        // missing or deletion fails.
        FileUtils.deleteQuietly(new File(SRUWorkingDir));
    }

    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData unpackedSRUData, SRUUpdateType sruUpdateType) {
        // Nothing is packaged; the working directory is deleted exactly as in
        // cleanupSRUWorkingDir.
        FileUtils.deleteQuietly(new File(SRUWorkingDir));
    }

    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId) throws IOException {
        // Returns an empty string for every software version and model.
        return "";
    }

}

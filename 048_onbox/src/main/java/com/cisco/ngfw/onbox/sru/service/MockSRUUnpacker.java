/*
 * Implements SRUUnpacker without reading any package file. unpackSRUPackage seeds the database
 * with four intrusion rules, an IntrusionSettings object, an SRU intrusion policy, an intrusion
 * policy and an IPSVariables object, and returns empty SRUUnpackerData. The lookup, version and
 * directory methods either return fixed values or delete the local working directory.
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

@Primary
public class MockSRUUnpacker implements SRUUnpacker {

    /**
     * Logs under the SRUUnpacker interface's category, not this class's.
     */
    private static Logger logger = LoggerFactory.getLogger(SRUUnpacker.class);
    final String SRUPackageDir = "./sru/";
    /**
     * A relative path, resolved against the process working directory.
     */
    final String SRUWorkingDir = "./sru";

    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepo;

    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;

    @Autowired
    IntrusionRuleService intrusionRuleService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The order matters. The rules must exist before createRuleRelations looks them up by UUID,
     * and policy1 and settings must be created before ips1 refers to them.
     */
    public void createMockPolicyAndRule() throws NGFWApplicationException {
        ServiceParam param = (ServiceParam) ((ServiceParam) new ServiceParam().userName("")).fromClientRequest(false);
        RepositoryParam repoParam = (RepositoryParam)
                ((RepositoryParam) new RepositoryParam().userName("")).fromClientRequest(false);

        final IntrusionRule rule1 = new IntrusionRule();
        rule1.setGid(20);
        rule1.setSid(11);
        rule1.setMsg("rule1");
        rule1.setUuid("000107b5-70e1-47ad-af85-6b46e8eb0658");
        intrusionRuleService.create(rule1,param);

        final IntrusionRule rule2 = new IntrusionRule();
        rule2.setGid(5);
        rule2.setSid(12);
        rule2.setMsg("rule2");
        rule2.setUuid("000b630b-0e0f-4777-a05e-11b130792301");
        intrusionRuleService.create(rule2,param);


        final IntrusionRule rule31 = new IntrusionRule();
        rule31.setGid(5);
        rule31.setSid(40);
        rule31.setMsg("rule3");
        rule31.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c16f1");
        intrusionRuleService.create(rule31,param);

        final IntrusionRule rule41 = new IntrusionRule();
        rule41.setGid(30);
        rule41.setSid(50);
        rule41.setMsg("rule4");
        rule41.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c1ada");
        intrusionRuleService.create(rule41,param);

        final IntrusionSettings settings = new IntrusionSettings();
        configurationEntityRepository.create(IntrusionSettings.class, settings, (RepositoryParam) param);

        // Keyed by rule UUID, so each of the four rules gets exactly one state. A repeated UUID
        // would overwrite the earlier state.
        Map<String, IntrusionRuleState> ruleRelationMap = new HashMap<>();
        ruleRelationMap.put(rule1.getUuid(), IntrusionRuleState.ALERT);
        ruleRelationMap.put(rule2.getUuid(), IntrusionRuleState.DISABLED);
        ruleRelationMap.put(rule31.getUuid(), IntrusionRuleState.DROP);
        ruleRelationMap.put(rule41.getUuid(), IntrusionRuleState.ALERT);

        SRUIntrusionPolicy policy1 = new SRUIntrusionPolicy();
        policy1.setName("testpolicy1");
        policy1.setUuid("000b630b-0e0f-4778-a07e-11b130792301");
        sruIntrusionPolicyRepo.create(policy1, repoParam);
        // The returned relations are set on policy1 so the in-memory policy matches what was
        // stored.
        Set<IntrusionRuleRelation> createdRels = sruIntrusionPolicyRepo.createRuleRelations(policy1, ruleRelationMap,
                                                                                            repoParam);
        policy1.setRules(createdRels);

        IntrusionPolicy ips1 = new IntrusionPolicy();
        ips1.setSRUIntrusionPolicy(policy1);
        ips1.setIntrusionSettings(settings);
        ips1.setName("mockpolicy");
        ips1.setDescription("for mock bootstrap");
        // The intrusion policy starts with no overridden rules.
        Set<IntrusionRuleRelation> overrides = new HashSet<>(0);
        ips1.setOverriddenRules(overrides);
        ips1.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918csf1");
        intrusionPolicyRepo.create(ips1, repoParam);

        final IPSVariables ipsVariables = new IPSVariables();
        ipsVariables.setName("variables");
        configurationEntityRepository.create(IPSVariables.class, ipsVariables, (RepositoryParam) param);
    }

    /**
     * Both arguments are ignored, and each call tries to create the same objects again. Only
     * NGFWApplicationException is caught, so the method returns normally after that error.
     */
    @Override
    public SRUUnpackerData unpackSRUPackage(File SRUPackage, SRUUpdateType sruUpdateType) {
        try {
            createMockPolicyAndRule();
        } catch (NGFWApplicationException e) {
            // Fail silently.
        }

        return new SRUUnpackerData();
    }

    /**
     * Always null, whatever the arguments.
     */
    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        return null;
    }

    @Override
    public void cleanupSRUWorkingDir() {
        // deleteQuietly removes the directory and its contents and suppresses any error. It does
        // nothing if the directory is absent.
        FileUtils.deleteQuietly(new File(SRUWorkingDir));
    }

    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData unpackSRUPackage, SRUUpdateType updateType) {
        // Ignores its arguments and only deletes the working directory, as cleanupSRUWorkingDir
        // does.
        FileUtils.deleteQuietly(new File(SRUWorkingDir));
    }

    /**
     * Returns a constant without any I/O, so the declared IOException is never thrown here.
     */
    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId) throws IOException {
        return "";
    }
}

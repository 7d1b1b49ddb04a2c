/*
 * Stands in for the SRU unpacker: instead of reading a package, unpackSRUPackage seeds the
 * repositories with four fixed intrusion rules, default intrusion settings, an SRU intrusion
 * policy that gives each rule a state, an intrusion policy built on it, and IPS variables, then
 * returns empty unpacker data. The package lookups return null, the Snort version is empty, and
 * both cleanup methods delete the working directory. Seeding order matters: rules exist before the
 * SRU policy and its relations, and that policy exists before the intrusion policy that references
 * it.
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

@Primary
public class MockSRUUnpacker implements SRUUnpacker {
    /**
     * Named after the SRUUnpacker interface rather than this class, so any output appears under
     * the interface's logger category.
     */
    private static Logger logger = LoggerFactory.getLogger(SRUUnpacker.class);
    
    /**
     * Package and working paths are relative to the process working directory.
     */
    final String SRUPackageDir = "./sru/";
    /**
     * Both cleanup methods delete this directory.
     */
    final String SRUWorkingDir = "./sru";

    public static final String CONNECTIVITY_OVER_SECURITY = "Connectivity Over Security";
    
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepo;
    
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;
    
    @Autowired
    IntrusionRuleService intrusionRuleService;
    
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    
    /**
     * Every entity gets a fixed uuid except the intrusion policy's layer and PDL uuids, which are
     * generated anew on each call.
     */
    public void createMockPolicyAndRule() throws NGFWApplicationException {

        // Entities are created with an empty user name and an internal request source.
        final ServiceParam param = new ServiceParam()
                .userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // A second parameter object is needed because the rule service and the configuration
        // repository take a ServiceParam, while the policy repositories take a RepositoryParam.
        final RepositoryParam repoParam = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        
        IntrusionRule rule1 = new IntrusionRule();
        // Each rule is keyed by generator id, signature id and revision, here 20, 11 and 1; rule2
        // and rule31 share gid 5 but differ by sid.
        rule1.setGid(20);
        rule1.setSid(11);
        rule1.setRevision(1);
        rule1.setMsg("rule1");
        rule1.setUuid("000107b5-70e1-47ad-af85-6b46e8eb0658");
        // rule2, rule31 and rule41 are created the same way. All four must exist before the policy
        // relations that point to them by uuid are created below.
        intrusionRuleService.create(rule1, param);
        
        IntrusionRule rule2 = new IntrusionRule();
        rule2.setGid(5);
        rule2.setSid(12);
        rule2.setRevision(2);
        rule2.setMsg("rule2");
        rule2.setUuid("000b630b-0e0f-4777-a05e-11b130792301");
        
        intrusionRuleService.create(rule2, param);
        
        IntrusionRule rule31 = new IntrusionRule();
        rule31.setGid(5);
        rule31.setSid(40);
        rule31.setRevision(1);
        rule31.setMsg("rule3");
        rule31.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c16f1");
        
        intrusionRuleService.create(rule31, param);

        IntrusionRule rule41 = new IntrusionRule();
        rule41.setGid(30);
        rule41.setSid(50);
        rule41.setRevision(1);
        rule41.setMsg("rule4");
        rule41.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918c1ada");
        
        intrusionRuleService.create(rule41, param);

        
        IntrusionSettings settings = new IntrusionSettings();
        // Created with whatever defaults the no-argument constructor sets.
        configurationEntityRepository.create(IntrusionSettings.class, settings, param);
        
        
        // Maps rule uuid to the state the test policy gives that rule.
        Map<String, IntrusionRuleState> ruleRelationMap = new HashMap<>();
        
        // Together the four entries cover ALERT twice, DISABLED once and DROP once, so each of
        // these states appears in the seeded policy.
        ruleRelationMap.put(rule1.getUuid(), IntrusionRuleState.ALERT);
        ruleRelationMap.put(rule2.getUuid(), IntrusionRuleState.DISABLED);
        ruleRelationMap.put(rule31.getUuid(), IntrusionRuleState.DROP);
        ruleRelationMap.put(rule41.getUuid(), IntrusionRuleState.ALERT);
        

        SRUIntrusionPolicy policy1 = new SRUIntrusionPolicy();
        policy1.setName("testpolicy1");
        policy1.setUuid("000b630b-0e0f-4778-a07e-11b130792301");
        // Persisted first so the rule relations created next have a stored policy to belong to.
        sruIntrusionPolicyRepo.create(policy1, repoParam);
        // The policy is created before its relations; the relations returned are then attached to
        // the in-memory policy.
        Set<IntrusionRuleRelation> createdRels = sruIntrusionPolicyRepo.createRuleRelations(policy1, ruleRelationMap, repoParam);
        
        // Uses the set the repository returned, not the input map, so the in-memory policy holds
        // the created relation objects.
        policy1.setRules(createdRels);
        
        IntrusionPolicy ips1 = new IntrusionPolicy();
        ips1.setSRUIntrusionPolicy(policy1);
        // Random on each call, unlike the fixed uuids, so repeated seeding gives different layer
        // and PDL ids.
        ips1.setLayerUuid(UUIDUtils.generateUuid());
        ips1.setPdlUuid(UUIDUtils.generateUuid());
        // The policy name is the public constant, so other code can find this mock policy by that
        // name.
        ips1.setName(CONNECTIVITY_OVER_SECURITY);
        ips1.setDescription("for mock bootstrap");
        // An empty override set, so the policy uses only the states of its base policy.
        Set<IntrusionRuleRelation> overrides = new HashSet<>(0);
        ips1.setOverriddenRules(overrides);
        
        ips1.setUuid("000f8587-ddfd-4bfa-ad39-0cf2918ccf11");
        
        // Stored only after policy1 and its relations exist, because this policy references
        // policy1.
        intrusionPolicyRepo.create(ips1, repoParam);

        final IPSVariables ipsVariables = new IPSVariables();
        ipsVariables.setName("variables");
        // Only the name is set; other fields keep their constructor defaults.
        configurationEntityRepository.create(IPSVariables.class, ipsVariables, param);
    }

    @Override
    public SRUUnpackerData unpackSRUPackage(File SRUPackage, SRUUpdateType sruUpdateType) {
        try {
            createMockPolicyAndRule();
        } catch (NGFWApplicationException e) {
           
        }
        return new SRUUnpackerData();
    }

    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        return null;
    }

    @Override
    public File findSRUPackage(String sruVersion) {
        // Returns null for any version.
        return null;
    }
  
    @Override
    public void cleanupSRUWorkingDir() {
        // deleteQuietly removes the directory and everything under it, and throws nothing if it is
        // missing or cannot be deleted.
        FileUtils.deleteQuietly (new File(SRUWorkingDir));
    }

    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData unpackSRUPackage, SRUUpdateType updateType) {
        // Both arguments are ignored: nothing is pruned or packaged, and the working directory is
        // just deleted as in cleanupSRUWorkingDir.
        FileUtils.deleteQuietly (new File(SRUWorkingDir));
    }
    
    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId) throws IOException {
        // Returns an empty string for any software version and model, and never throws the
        // declared IOException.
        return "";
    }
 
}

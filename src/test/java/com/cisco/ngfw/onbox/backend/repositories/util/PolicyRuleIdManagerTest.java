/*
 * Exercises the policy rule id manager against repository proxies. The rule-id record comes from
 * the management repository, and the rules come from the configuration repository. Dedupe scans
 * the access rules, gives a new id to each later holder of a repeated id and rebuilds the record's
 * id lists. After that, new ids continue above the highest id in use.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class PolicyRuleIdManagerTest {

    /**
     * Builds an access rule carrying only the given id, which may be null.
     */
    private static AccessRule rule(Long ruleId) {
        AccessRule rule = new AccessRule();
        rule.setRuleId(ruleId);
        return rule;
    }

    /**
     * On a store whose rule-id lists were purged (as PolicyRuleIdInfoBootstrap does), dedupe gives the
     * second holder of an id a new one, and the ids handed out afterwards stay clear of every rule's.
     */
    @Test
    void dedupeRenumbersTheSecondHolderAndRecordsTheIdsInUse() {
        PolicyRuleIdInfo info = new PolicyRuleIdInfo();
        info.setAccessRuleIds(null);
        info.setSslRuleIds(null);
        info.setTunnelRuleIds(null);
        // Two rules share 268435458, one has no id and one holds 268435457.
        List<AccessRule> rules = Arrays.asList(rule(268435458L), rule(268435458L), rule(null), rule(268435457L));
        List<Object> updated = new ArrayList<>();

        PolicyRuleIdManager manager = new PolicyRuleIdManager();
        // update returns the entity it is given; every other call returns the same info object, so
        // the manager's changes to the record can be read from info.
        manager.managementEntityRepository = (ManagementEntityRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ManagementEntityRepository.class}, (p, method, args) -> method.getName().equals("update") ? args[1] : info);
        manager.configurationEntityRepository = (ConfigurationEntityRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfigurationEntityRepository.class}, (p, method, args) -> {
                    if (method.getName().equals("update")) {
                        updated.add(args[1]);
                        return args[1];
                    }
                    // Rule lookups answer by the class in args[0]: the four access rules for
                    // AccessRule, and an empty list for every other rule type.
                    return args[0] == AccessRule.class ? rules : Collections.emptyList();
                });
        RepositoryParam param = RepositoryParam.internal();

        manager.dedupeAllRuleIds(param);

        // Only the renumbered rule is written back; the first holder of 268435458 and the rule
        // with no id are not updated.
        assertEquals(Collections.singletonList(rules.get(1)), updated);
        // The new id is one above the highest id found: 268435458 + 1.
        assertEquals(268435459L, (long) rules.get(1).getRuleId());
        // The rebuilt list holds every id now in use, with no repeat and no entry for the rule
        // without an id.
        assertEquals(new HashSet<>(Arrays.asList(268435457L, 268435458L, 268435459L)), new HashSet<>(info.getAccessRuleIds()));
        // The next assignment continues after the ids in use: 268435459 + 1.
        assertEquals(268435460L, manager.assignNextAccessRuleId(param));
        // There are no SSL rules, so the SSL sequence starts at 1001.
        assertEquals(1001L, manager.assignNextSSLRuleId(param));
    }

    /**
     * A stored rule-id record from before SSL rules had recycled ids: the first SSL rule still gets
     * the first SSL id.
     */
    @Test
    void aRecordWithoutRecycledSslIdsAssignsTheFirstSslId() {
        PolicyRuleIdInfo info = new PolicyRuleIdInfo();
        // A null recycled SSL list has to be read as empty rather than raise an error.
        info.setRecycledSSLRuleIds(null);
        PolicyRuleIdManager manager = new PolicyRuleIdManager();
        manager.managementEntityRepository = (ManagementEntityRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ManagementEntityRepository.class}, (p, method, args) -> method.getName().equals("update") ? args[1] : info);

        // Only the management repository is set, since assigning an SSL id reads and updates the
        // record alone.
        assertEquals(1001L, manager.assignNextSSLRuleId(RepositoryParam.internal()));
    }
}

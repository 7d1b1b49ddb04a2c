/*
 * Declares the database operations for custom intrusion rules: table lifecycle, single and batch
 * inserts tied to group ids, recording each group's action for a set of rules, adding rules to
 * groups and removing them, deleting rules, and updating a rule's data and group membership.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;
import java.util.Set;

public interface CustomRulesDbOperations {

    void createTable();

    void dropTable();

    void cleanTable();

    void insertRule(final IntrusionRule rule, final Set<String> groupIds);

    /**
     * Insert a batch of rules into Database
     *
     * @param rules to be inserted
     */
    void insertRulesBatch(final Collection<IntrusionRule> rules, final Set<String> groupIds);

    /**
     * Insert rule group actions in Database
     */
    void insertRuleGroupActions(
            final String groupId,
            final Integer action,
            final Set<String> ruleIds
    );

    /**
     * Takes a set of rule uuids, so several rules can join one group in a single call.
     */
    void addRulesToGroup(final String groupId, final Set<String> ruleUuids);

    void deleteRuleGroupAction(final String groupId, final String ruleUuid);

    void removeRulesFromGroup(final String groupId, final Set<String> ruleUuids);

    void deleteRule(final String uuid, final boolean orphanRule);

    void deleteRules(final Set<String> uuids);

    void updateRule(final IntrusionRule rule, final Set<String> groupIds);

    void updateRule(final IntrusionRule rule, final Set<String> groupIds, final boolean orphanRule);

    void initTableWithDeployedSchema();
}

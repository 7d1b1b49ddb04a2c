package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.models.deployment.SignatureDataSnort3;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Writes per-policy rule overrides into the ips_rule_overrides table, keyed by policy, gid and
 * sid.
 */
public interface OverriddenRuleDbOperations {

    /**
     * export rules overridden in a policy to the db
     *
     * @param addedSignature - signature overrides to insert or replace, with their rule state
     * @param removedSignature - removed signature override is removed from db
     * @param policyUuid - policy uuid to be exported
     * @param basePolicyUuid - base policy uuid to be exported
     */
    void exportOverrides(Map<SignatureDataSnort3, IntrusionRuleState> addedSignature, Set<SignatureDataSnort3> removedSignature, @NotNull String policyUuid, @NotNull String basePolicyUuid);

    /**
     * remove all overriden rules from db in a policy
     * @param policyUuid - references to all rules overridden in this policy is removed
     */
    void removeExportedOverrides(String policyUuid);

    /**
     * create ips_rule_overrides table in db
     */
    void createRuleTable();

    /**
     * remove ips_rule_overrides database table
     */
    void dropRuleTable();

    /**
     * delete all records from ips_rule_overrides database table
     */
    void cleanTable();
}

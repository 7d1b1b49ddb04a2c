package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Writes per-policy rule group overrides into the ips_rule_group_overrides table, keyed by policy
 * and group.
 */
public interface OverriddenRuleGroupDbOperations {

    /**
     * exports overridden rule group to the db
     *
     * @param addedGroup - rule group uuids to insert or replace, with their security level
     * @param removedGroup - rule group uuids whose overrides are removed from db
     * @param policy - policy to be exported
     */
    void exportOverrides(Map<String, SecurityLevel> addedGroup, Set<String> removedGroup, @NotNull IntrusionPolicy policy);

    /**
     * remove all overridden rule group references from a policy
     * @param policyUuid - policy uuid references that shall be removed from db
     */
    void removeExportedOverrides(String policyUuid);

    /**
     * create ips_rule_group_overrides table in db
     */
    void createRuleGroupTable();

    /**
     * remove ips_rule_group_overrides database table
     */
    void dropRuleGroupTable();

    /**
     * deletes all records from ips_rule_group_overrides database table
     */
    void cleanTable();
}

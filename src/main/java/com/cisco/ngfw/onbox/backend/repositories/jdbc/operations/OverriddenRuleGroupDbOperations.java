/*
 * Contract for storing per-policy rule group security-level overrides: export added and removed
 * groups, delete one policy's overrides, and create, drop, empty or initialise the backing table
 * from a deployed schema.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public interface OverriddenRuleGroupDbOperations {
    void exportOverrides(Map<String, SecurityLevel> addedGroup,
                         Set<String> removedGroup, @NotNull IntrusionPolicy policy);

    void removeExportedOverrides(String policyUuid);

    void createRuleGroupTable();

    void dropRuleGroupTable();

    void cleanTable();

    void initTableWithDeployedSchema();
}

/*
 * Stores per-policy rule group overrides in ips_rule_group_overrides, with one parameterised
 * statement per group. exportOverrides upserts each added group and then deletes each removed
 * group for the policy. Each row holds a security level and an on/off state. A level of 0 is
 * stored as off, with the group's default level taken from the policy's base policy through the
 * lazily injected repository. Rows are keyed by converted policy and group UUIDs, and
 * group_uuid_standard keeps the unconverted group UUID, which has its own index.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class OverriddenRuleGroupDbOperationsImpl implements OverriddenRuleGroupDbOperations {
    private static final Logger LOGGER = LoggerFactory.getLogger(OverriddenRuleGroupDbOperationsImpl.class);

    private static final String INSERT_GROUP_STATEMENT =
            "INSERT OR REPLACE INTO ips_rule_group_overrides (policy_uuid, group_uuid, group_uuid_standard, security_level, group_state) " +
                    "VALUES (?,?,?,?,?)";
    private static final String DELETE_ALL_OVERRIDES_SQL = "DELETE FROM ips_rule_group_overrides";
    private static final String DELETE_SIGNATURE_STATEMENT = "DELETE FROM ips_rule_group_overrides " +
            "WHERE policy_uuid = ? AND group_uuid = ?";
    private static final String DELETE_ALL_OVERRIDES_SQL_WHERE = "DELETE FROM ips_rule_group_overrides " +
            "WHERE policy_uuid = ?";
    /**
     * Used only to look up a base policy group's default security level.
     */
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private SnortDbOperations snortDbOperations;

    @Autowired
    public OverriddenRuleGroupDbOperationsImpl(@Lazy IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                               SnortDbOperations snortDbOperations) {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.snortDbOperations = snortDbOperations;
    }

    @Override
    public void exportOverrides(Map<String, SecurityLevel> addedGroup,
                                Set<String> removedGroup, @NotNull IntrusionPolicy policy) {
        // Inserts come before deletes, so a group that is in both collections ends up with no row.
        for (String groupUuid : addedGroup.keySet()) {
            insertRuleGroupOverride(policy, groupUuid, addedGroup.get(groupUuid));
        }
        for (String groupUuid : removedGroup) {
            // Deletion matches on the policy UUID only, not on the base policy.
            removeOverride(policy.getUuid(), groupUuid);
        }
    }

    @Override
    public void removeExportedOverrides(String policyUuid) {
        // Removes all group overrides of the policy in one statement.
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.add(slicedUuid);

        snortDbOperations.getTemplate().update(DELETE_ALL_OVERRIDES_SQL_WHERE, queryParameters.toArray());
        LOGGER.info("removed all exported overrides");
    }

    @Override
    public void cleanTable() {
        snortDbOperations.deleteAllRecordsFrom(Collections.singletonList("ips_rule_group_overrides"));
    }

    /**
     * A value above 0 gives state 1 and keeps the level, so 3 writes level 3, state 1. A value of
     * 0 gives state 0 and takes the base group's default, so a default of 2 writes level 2, state
     * 0. A negative value gives state 0 but keeps the level, since only 0 triggers the lookup.
     */
    private void insertRuleGroupOverride(IntrusionPolicy policy, String groupUuid, SecurityLevel securityLevel) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policy.getUuid());
        String slicedGroupId = UUIDUtils.toStringForSqliteExport(groupUuid);

        int secLevel = securityLevel.getValue();
        int groupState = secLevel > 0 ? 1 : 0;

        // A disabled group keeps the base policy's default security level
        if (secLevel == 0) {
            // Looks up the group by the base policy's UUID and the unconverted group UUID.
            secLevel = intrusionPolicyRepositorySnort3.getRuleGroupByUuid(policy.getBasePolicy().getUuid(), groupUuid,
                    RepositoryParam.internal()).getDefaultSecurityLevel().getValue();
        }

        // The upsert on (policy_uuid, group_uuid) replaces any earlier override of this group for
        // the policy.
        int rowsUpdated = snortDbOperations.getTemplate().update(
                INSERT_GROUP_STATEMENT,
                slicedUuid, slicedGroupId, groupUuid, secLevel, groupState
        );

        LOGGER.info("Updated {} row(s) in {}", rowsUpdated, "ips_rule_group_overrides");
    }

    private void removeOverride(String policyUuid, String groupUuid) {

        // Both UUIDs are converted the same way as on insert, so the WHERE clause matches the
        // stored key.
        Object[] params = {
                UUIDUtils.toStringForSqliteExport(policyUuid),
                UUIDUtils.toStringForSqliteExport(groupUuid)
        };
        int rowsDeleted = snortDbOperations.getTemplate().update(
                DELETE_SIGNATURE_STATEMENT,
                params
        );

        LOGGER.info("Deleted {} row(s) in {}", rowsDeleted, "ips_rule_group_overrides");
    }

    @Override
    public void createRuleGroupTable() {
        // The key allows one row per policy and group; the indexes serve lookups by unconverted
        // group UUID and deletes by policy.
        snortDbOperations.createTable("ips_rule_group_overrides",
                "policy_uuid BINARY, group_uuid BINARY, group_uuid_standard BINARY, " +
                        "security_level INTEGER, group_state INTEGER, " +
                        "CONSTRAINT ips_key PRIMARY KEY (policy_uuid, group_uuid)");
        snortDbOperations.createIndex("ips_rule_group_overrides_group_uuid_idx",
                "ips_rule_group_overrides", "group_uuid_standard");
        snortDbOperations.createIndex("ips_rule_group_overrides_policy_idx",
                "ips_rule_group_overrides", "policy_uuid");

    }

    @Override
    public void dropRuleGroupTable() {
        snortDbOperations.dropTables(Collections.singletonList("ips_rule_group_overrides"));
    }

    @Override
    public void initTableWithDeployedSchema() {
        // Does nothing when the deployed table is missing.
        if(snortDbOperations.doesTableExist("DEPLOYED_ips_rule_group_overrides")) {
            snortDbOperations.copyTableSchema("DEPLOYED_ips_rule_group_overrides",
                    "ips_rule_group_overrides");
        }
    }
}

/*
 * Stores per-policy rule group overrides in the ips_rule_group_overrides table of the Snort
 * database. exportOverrides runs one parameterized INSERT OR REPLACE per added group, then one
 * DELETE per removed group, so a group listed in both ends up removed. The stored group state is
 * derived from the security level's value. For a level of zero, the base policy's default level
 * for that group is fetched through IntrusionPolicyRepositorySnort3.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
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
public class OverriddenRuleGroupDbOperationsImpl extends DeploymentDbOperations implements OverriddenRuleGroupDbOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverriddenRuleGroupDbOperationsImpl.class);

    private static final String INSERT_GROUP_STATEMENT = "INSERT OR REPLACE INTO ips_rule_group_overrides " +
            "(policy_uuid, group_uuid, security_level, group_state) values (?,?,?,?)";
    private static final String DELETE_ALL_OVERRIDES_SQL = "DELETE FROM ips_rule_group_overrides";
    private static final String DELETE_SIGNATURE_STATEMENT = "DELETE FROM ips_rule_group_overrides where policy_uuid = ? AND group_uuid = ?";
    private static final String DELETE_ALL_OVERRIDES_SQL_WHERE = "DELETE FROM ips_rule_group_overrides WHERE policy_uuid = ?";

    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private SnortDbDataSource snortDbDataSource;

    @Autowired
    public OverriddenRuleGroupDbOperationsImpl(@Lazy IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3, SnortDbDataSource snortDbDataSource) {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.snortDbDataSource = snortDbDataSource;
    }

    @Override
    protected DbDataSource getDbDataSource() {
        return snortDbDataSource;
    }

    @Override
    public void exportOverrides(Map<String, SecurityLevel> addedGroup, Set<String> removedGroup, @NotNull IntrusionPolicy policy) {
        // Both collections are iterated directly, so neither may be null.
        for (String groupUuid : addedGroup.keySet()) {
            insertRuleGroupOverride(policy, groupUuid, addedGroup.get(groupUuid));
        }
        for (String groupUuid : removedGroup) {
            removeOverride(policy.getUuid(), groupUuid);
        }
    }

    @Override
    public void removeExportedOverrides(String policyUuid) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.add(slicedUuid);
        // Only policy_uuid is matched, so every group override of the policy is deleted in one
        // statement.
        getTemplate().update(DELETE_ALL_OVERRIDES_SQL_WHERE, queryParameters.toArray());
        LOGGER.info("removed all exported overrides");
    }

    @Override
    public void cleanTable() {
        deleteAllRecordsFrom(Collections.singletonList("ips_rule_group_overrides"));
    }

    private void insertRuleGroupOverride(IntrusionPolicy policy, String groupUuid, SecurityLevel securityLevel) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policy.getUuid());
        String slicedGroupId = UUIDUtils.toStringForSqliteExport(groupUuid);
        int secLevel = securityLevel.getValue();
        // A level value above zero marks the group enabled; for example, 3 stores state 1 with
        // level 3, while 0 stores state 0.
        int groupState = secLevel > 0 ? 1 : 0;
        // a disabled group is stored with the base policy's default security level
        if(secLevel == 0) {
            // The base policy and the looked-up group are dereferenced without checks, so the base
            // policy must contain this group.
            secLevel = intrusionPolicyRepositorySnort3.getRuleGroupByUuid(policy.getBasePolicy().getUuid(), groupUuid, RepositoryParam.internal()).getDefaultSecurityLevel().getValue();
        }
        // The primary key (policy_uuid, group_uuid) makes this statement overwrite any earlier row
        // for the same group in the policy.
        int rowsUpdated = getTemplate().update(INSERT_GROUP_STATEMENT, slicedUuid, slicedGroupId, secLevel, groupState);
        LOGGER.info("Updated {} row(s) in {}", rowsUpdated, "ips_rule_group_overrides");
    }

    private void removeOverride(String policyUuid, String groupUuid) {
        Object[] params = {
                UUIDUtils.toStringForSqliteExport(policyUuid),
                UUIDUtils.toStringForSqliteExport(groupUuid)};
        int rowsDeleted = getTemplate().update(DELETE_SIGNATURE_STATEMENT, params);
        LOGGER.info("Deleted {} row(s) in {}", rowsDeleted, "ips_rule_group_overrides");
    }

    @Override
    public void createRuleGroupTable() {
        createTable("ips_rule_group_overrides", "policy_uuid BINARY, group_uuid BINARY, security_level INTEGER, group_state INTEGER, " + "CONSTRAINT ips_key PRIMARY KEY (policy_uuid, group_uuid)");
    }

    @Override
    public void dropRuleGroupTable() {
        dropTables(Collections.singletonList("ips_rule_group_overrides"));
    }
}

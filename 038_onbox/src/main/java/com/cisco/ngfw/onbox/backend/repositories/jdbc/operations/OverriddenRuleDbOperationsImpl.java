/*
 * Writes and removes per-policy intrusion rule overrides in the ips_rule_overrides table of the
 * database that snortDbDataSource supplies to the inherited template. exportOverrides first
 * inserts or replaces the added signatures and then deletes the removed ones. Both steps split
 * their input into batches of SIGNATURE_BATCH_COUNT and build one literal SQL statement per batch.
 * In each statement, the policy and base policy UUIDs are first converted with
 * UUIDUtils.toStringForSqliteExport. Creating, emptying and dropping the table are handed to
 * helpers inherited from DeploymentDbOperations.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.backend.models.deployment.SignatureDataSnort3;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OverriddenRuleDbOperationsImpl extends DeploymentDbOperations implements OverriddenRuleDbOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverriddenRuleDbOperations.class);

    /**
     * Upper bound on rows or conditions per generated statement; for example, 1,200 added
     * signatures produce three INSERT statements of 500, 500 and 200 rows.
     */
    private static final int SIGNATURE_BATCH_COUNT = 500;
    private static final String INSERT_RULES_STATEMENT = "INSERT OR REPLACE INTO ips_rule_overrides (policy_uuid, base_policy_uuid, gid, sid, rev, rule_action) values %s";
    private static final String DELETE_ALL_OVERRIDES_SQL = "DELETE FROM ips_rule_overrides";
    private static final String DELETE_SIGNATURE_STATEMENT = "DELETE FROM ips_rule_overrides WHERE %s";
    private static final String DELETE_OVERRIDES_FOR = "DELETE FROM ips_rule_overrides WHERE policy_uuid = ?";
    private static final String BLOCK_STR = "block";

    @Autowired
    private SnortDbDataSource snortDbDataSource;

    @Override
    protected DbDataSource getDbDataSource() {
        return snortDbDataSource;
    }

    /**
     * Because INSERT OR REPLACE hits the primary key (policy_uuid, gid, sid), an existing row for
     * the same policy, gid and sid is overwritten even if its base policy or rev differs.
     */
    private void insertSignatureOverride(String policyUuid, String basePolicyUuid, Map<SignatureDataSnort3, IntrusionRuleState> signatures) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        String slicedBaseUuid = UUIDUtils.toStringForSqliteExport(basePolicyUuid);
        Set<Map.Entry<SignatureDataSnort3, IntrusionRuleState>> ruleSet = signatures.entrySet();
        // An empty map issues no statement; the map itself must be non-null, since entrySet is
        // called on it above.
        if (MapUtils.isNotEmpty(signatures)) {
            // one multi-row statement per batch of signatures
            Iterators.partition(ruleSet.iterator(), SIGNATURE_BATCH_COUNT).forEachRemaining(entryList -> {
                getTemplate().execute(String.format(INSERT_RULES_STATEMENT, listToInsertStatement(entryList,
                        slicedUuid, slicedBaseUuid)));
            });
        }
    }

    /**
     * Each entry becomes one values tuple, with UUIDs and action quoted and numbers left bare,
     * joined by commas; for example, gid 1, sid 1000, rev 2 with DROP yields ("p", "b", 1, 1000 ,
     * 2, "block").
     */
    private String listToInsertStatement(List<Map.Entry<SignatureDataSnort3, IntrusionRuleState>> list, String slicedUuid, String slicedBaseUuid) {
        // DROP is stored as "block", other states as their lower-case name
        return list.stream().map(e ->
                String.format("(\"%s\", \"%s\", %s, %s , %s, \"%s\")",
                        slicedUuid,
                        slicedBaseUuid,
                        e.getKey().getGid(),
                        e.getKey().getSid(),
                        e.getKey().getRev(),
                        IntrusionRuleState.DROP.equals(e.getValue()) ? BLOCK_STR : e.getValue().toString().toLowerCase())
        ).collect(Collectors.joining(", "));
    }

    /**
     * Deletion matches policy, base policy, gid and sid but not rev, so a signature is removed
     * whatever revision was stored for it.
     */
    private void removeOverride(String policyUuid, String basePolicyUuid, Set<SignatureDataSnort3> signatures) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        String slicedBaseUuid = UUIDUtils.toStringForSqliteExport(basePolicyUuid);
        // A null or empty set issues no statement, because the iterator is only taken inside this
        // check.
        if (CollectionUtils.isNotEmpty(signatures)) {
            Iterators.partition(signatures.iterator(), SIGNATURE_BATCH_COUNT).forEachRemaining(entryList -> {
                getTemplate().execute(String.format(DELETE_SIGNATURE_STATEMENT, listToDeleteStatement(entryList,
                        slicedUuid, slicedBaseUuid)));
            });
        }
    }

    private String listToDeleteStatement(List<SignatureDataSnort3> list, String slicedUuid, String slicedBaseUuid) {
        // Conditions are ORed into one WHERE clause; two signatures 1:1000 and 1:2000 give "(...
        // gid = 1 AND sid = 1000) OR (... gid = 1 AND sid = 2000)".
        return list.stream().map(e ->
                String.format("(policy_uuid = \"%s\" AND base_policy_uuid = \"%s\" AND gid = %s AND sid = %s)",
                        slicedUuid,
                        slicedBaseUuid,
                        e.getGid(),
                        e.getSid())
        ).collect(Collectors.joining(" OR "));
    }

    @Override
    public void exportOverrides(Map<SignatureDataSnort3, IntrusionRuleState> addedSignature, Set<SignatureDataSnort3> removedSignature, @NotNull String policyUuid, @NotNull String basePolicyUuid) {
        // Inserts run before deletes, so a signature that is both added and removed ends up absent
        // from the table.
        insertSignatureOverride(policyUuid, basePolicyUuid, addedSignature);
        removeOverride(policyUuid, basePolicyUuid, removedSignature);
    }

    @Override
    public void removeExportedOverrides(String policyUuid) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.add(slicedUuid);
        // A bound parameter is used here, and only policy_uuid is matched, so rows for every base
        // policy of this policy are deleted.
        getTemplate().update(DELETE_OVERRIDES_FOR, queryParameters.toArray());
        LOGGER.info(String.format("removed all exported overrides from policy %s", policyUuid));
    }

    @Override
    public void cleanTable() {
        deleteAllRecordsFrom(Collections.singletonList("ips_rule_overrides"));
    }

    @Override
    public void createRuleTable() {
        // The key leaves out base_policy_uuid and rev, so one policy holds at most one row per gid
        // and sid pair.
        createTable("ips_rule_overrides", "policy_uuid BINARY, base_policy_uuid BINARY, gid INTEGER, "
                + "sid INTEGER, rev INTEGER, rule_action TEXT, CONSTRAINT ips_key PRIMARY KEY "
                + "(policy_uuid, gid, sid)");
    }

    @Override
    public void dropRuleTable() {
        dropTables(Collections.singletonList("ips_rule_overrides"));
    }
}

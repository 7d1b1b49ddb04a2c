/*
 * Writes per-policy intrusion rule action overrides into the ips_rule_overrides table, using the
 * template from the injected SnortDbOperations, and manages that table's lifecycle.
 * exportOverrides first upserts the added signatures and then deletes the removed ones. Each step
 * sends one generated statement per batch of up to 500 signatures, with the values written
 * straight into the SQL text. Policy UUIDs pass through UUIDUtils.toStringForSqliteExport before
 * they are stored or matched, so inserts and deletes key rows the same way. The remaining methods
 * delete rows by policy or by gid/sid, empty the table, create or drop it, or copy its schema from
 * the DEPLOYED_ table.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OverriddenRuleDbOperationsImpl implements OverriddenRuleDbOperations {
    private static final Logger LOGGER = LoggerFactory.getLogger(OverriddenRuleDbOperations.class);
    /**
     * Largest number of signatures per generated statement; for example, 1,200 signatures become
     * three statements of 500, 500 and 200 rows.
     */
    private static final int SIGNATURE_BATCH_COUNT = 500;
    /**
     * The %s receives a comma-joined list of value tuples. The primary key is (policy_uuid, gid,
     * sid), so exporting a signature again for the same policy replaces its row instead of adding
     * a second one.
     */
    private static final String INSERT_RULES_STATEMENT =
            "INSERT OR REPLACE INTO ips_rule_overrides (policy_uuid, base_policy_uuid, gid, sid, rev, rule_action) values %s";
    private static final String DELETE_ALL_OVERRIDES_SQL = "DELETE FROM ips_rule_overrides";
    /**
     * The %s receives one parenthesised condition per signature, joined with OR.
     */
    private static final String DELETE_SIGNATURE_STATEMENT = "DELETE FROM ips_rule_overrides WHERE %s";
    private static final String DELETE_OVERRIDES_FOR = "DELETE FROM ips_rule_overrides WHERE policy_uuid = ?";
    private static final String DELETE_OVERRIDES_FOR_GID_SID = "DELETE FROM ips_rule_overrides WHERE gid = ? AND sid = ?";
    private static final String BLOCK_STR = "block";
    private static final String GID = "gid";
    private static final String SID = "sid";

    @Autowired
    private SnortDbOperations snortDbOperations;

    /**
     * Returns the injected operations; the methods in this class read the field directly.
     */
    protected SnortDbOperations getDbDataSource() {
        return snortDbOperations;
    }

    /**
     * Converts both UUIDs once, then runs one INSERT per batch of map entries; an empty map runs
     * no statement.
     */
    private void insertSignatureOverride(String policyUuid, String basePolicyUuid,
                                         Map<SignatureDataSnort3, IntrusionRuleState> signatures) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        String slicedBaseUuid = UUIDUtils.toStringForSqliteExport(basePolicyUuid);

        Set<Map.Entry<SignatureDataSnort3, IntrusionRuleState>> ruleSet = signatures.entrySet();

        if (MapUtils.isNotEmpty(signatures)) {
            // Iterators.partition yields lists of up to SIGNATURE_BATCH_COUNT entries, and only
            // the last list may be shorter.
            Iterators.partition(ruleSet.iterator(), SIGNATURE_BATCH_COUNT).forEachRemaining(entryList ->
                    snortDbOperations.getTemplate().execute(
                            String.format(INSERT_RULES_STATEMENT, listToInsertStatement(entryList, slicedUuid, slicedBaseUuid))));
        }
    }

    /**
     * Each entry becomes a tuple of the quoted policy and base UUIDs, the unquoted gid, sid and
     * rev, and a quoted action. DROP is stored as "block"; any other state is stored as its
     * toString in lower case. Tuples are joined with ", ".
     */
    private String listToInsertStatement(List<Map.Entry<SignatureDataSnort3, IntrusionRuleState>> list,
                                         String slicedUuid, String slicedBaseUuid) {
        return list.stream().map(e -> String.format("(\"%s\", \"%s\", %s, %s , %s, \"%s\")", slicedUuid, slicedBaseUuid,
                        e.getKey().getGid(), e.getKey().getSid(), e.getKey().getRev(),
                        IntrusionRuleState.DROP.equals(e.getValue()) ? BLOCK_STR : e.getValue().toString().toLowerCase()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Mirrors insertSignatureOverride for deletions, with one DELETE per batch; a null or empty
     * set runs no statement.
     */
    private void removeOverride(String policyUuid, String basePolicyUuid, Set<SignatureDataSnort3> signatures) {
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        String slicedBaseUuid = UUIDUtils.toStringForSqliteExport(basePolicyUuid);

        if (CollectionUtils.isNotEmpty(signatures)) {
            Iterators.partition(signatures.iterator(), SIGNATURE_BATCH_COUNT).forEachRemaining(entryList ->
                    snortDbOperations.getTemplate().execute(
                            String.format(DELETE_SIGNATURE_STATEMENT, listToDeleteStatement(entryList, slicedUuid, slicedBaseUuid))));
        }
    }

    /**
     * Each condition matches policy, base policy, gid and sid but ignores rev. Two signatures
     * therefore give "(… gid = 1 AND sid = 10) OR (… gid = 1 AND sid = 11)".
     */
    private String listToDeleteStatement(List<SignatureDataSnort3> list, String slicedUuid, String slicedBaseUuid) {
        return list.stream().map(e -> String.format("(policy_uuid = \"%s\" AND base_policy_uuid = \"%s\" AND " +
                "gid = %s AND sid = %s)", slicedUuid, slicedBaseUuid, e.getGid(), e.getSid()))
                .collect(Collectors.joining(" OR "));
    }

    @Override
    public void exportOverrides(Map<SignatureDataSnort3, IntrusionRuleState> addedSignatures,
                                Set<SignatureDataSnort3> removedSignatures,
                                @NotNull String policyUuid, @NotNull String basePolicyUuid) {
        // Inserts run before deletes, so a signature that is in both collections ends up with no
        // row.
        insertSignatureOverride(policyUuid, basePolicyUuid, addedSignatures);
        removeOverride(policyUuid, basePolicyUuid, removedSignatures);
    }

    @Override
    public void removeExportedOverrides(String policyUuid) {
        // Deletes every row of the policy whatever its base policy is; the converted UUID is
        // passed as a bound parameter.
        String slicedUuid = UUIDUtils.toStringForSqliteExport(policyUuid);
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.add(slicedUuid);

        snortDbOperations.getTemplate().update(DELETE_OVERRIDES_FOR,
                queryParameters.toArray());
        LOGGER.info(String.format("removed all exported overrides from policy %s", policyUuid));
    }

    @Override
    public void removeAllOverridesForGidSid(int gid, int sid) {
        // Removes this rule's overrides across all policies; update returns the number of deleted
        // rows, which is logged.
        int count = snortDbOperations.getTemplate().update(DELETE_OVERRIDES_FOR_GID_SID, gid, sid);
        LOGGER.info("deleted all policy overrides (count: {}) for rule with gid: {}, sid: {}", count, gid, sid);
    }

    @Override
    public void cleanTable() {
        // Empties the table through the shared helper and keeps its schema.
        snortDbOperations.deleteAllRecordsFrom(Collections.singletonList("ips_rule_overrides"));
    }

    @Override
    public void createRuleTable() {
        // The key leaves out base_policy_uuid and rev, so a policy holds at most one row per
        // gid/sid. The two indexes serve the deletes by gid/sid and by policy.
        snortDbOperations.createTable("ips_rule_overrides",
                "policy_uuid BINARY, base_policy_uuid BINARY, gid INTEGER, sid INTEGER, rev INTEGER, rule_action TEXT, " +
                        "CONSTRAINT ips_key PRIMARY KEY (policy_uuid, gid, sid)");
        snortDbOperations.createIndex("ips_rule_overrides_gid_sid_idx",
                "ips_rule_overrides", GID, SID);
        snortDbOperations.createIndex("ips_rule_overrides_policy_idx",
                "ips_rule_overrides", "policy_uuid");
    }

    @Override
    public void dropRuleTable() {
        snortDbOperations.dropTables(Collections.singletonList("ips_rule_overrides"));
    }

    @Override
    public void initTableWithDeployedSchema() {
        // Copies the schema only when the deployed table exists; otherwise nothing happens.
        if(snortDbOperations.doesTableExist("DEPLOYED_ips_rule_overrides")) {
            snortDbOperations.copyTableSchema("DEPLOYED_ips_rule_overrides",
                    "ips_rule_overrides");
        }
    }
}

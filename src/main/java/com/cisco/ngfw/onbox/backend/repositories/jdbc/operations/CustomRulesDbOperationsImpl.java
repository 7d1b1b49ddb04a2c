/*
 * Stores custom Snort 3 intrusion rules in three tables, using the template and table helpers that
 * SnortDbOperations supplies. Rule rows go in ips_rules keyed by uuid, per-group action rows go in
 * rule_group_actions keyed by group and rule, and flowbit and service lists go in
 * custom_ips_rule_metadata. Whole-rule inserts, updates and deletes write all three tables for the
 * same uuid, while the group methods touch only rule_group_actions. Text actions are converted on
 * the way in: to an IntrusionRuleState form for ips_rules, and to an IntrusionPolicyUtils number
 * for group rows, which always get the same security level value.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomRulesDbOperationsImpl implements CustomRulesDbOperations {

    private static final String DELETE_FROM = "DELETE FROM ";
    private static final String INSERT_OR_REPLACE_INTO = "INSERT OR REPLACE INTO";

    private static final String DELETE_RULE_STATEMENT = String.join(" ",
            DELETE_FROM, "ips_rules", "WHERE id = ?");

    /**
     * The %s is filled by deleteRules with one ? per uuid, so values are still bound as parameters
     * rather than pasted into the SQL.
     */
    private static final String DELETE_RULES_STATEMENT = String.join(" ",
            DELETE_FROM, "ips_rules", "WHERE id IN (%s)");

    /**
     * With id as the primary key, inserting a uuid that already exists replaces its whole row
     * instead of failing; the ten values are bound in the column order listed here.
     */
    private static final String INSERT_RULE_STATEMENT = String.join(" ",
            INSERT_OR_REPLACE_INTO, "ips_rules",
            "(id, gid, sid, rule_text, msg, rev_uuid, rev, version, action, reference) values (?,?,?,?,?,?,?,?,?,?)");

    /**
     * Bind order differs from the insert: gid comes first and the rule id is the last parameter,
     * so callers must pass the uuid at the end.
     */
    private static final String UPDATE_RULE_STATEMENT = String.join(" ",
            "UPDATE", "ips_rules",
            "SET gid = ?, sid = ?, rule_text = ?, msg = ?, rev_uuid = ?, rev = ?, version = ?, action = ? WHERE id = ?");

    private static final String DELETE_RGA_RULE_STATEMENT = String.join(" ",
            DELETE_FROM, "rule_group_actions", "WHERE ips_rule_id = ?");

    /**
     * Bound as rule id first, then group id, which is the order deleteRuleGroupAction passes them.
     */
    private static final String DELETE_RGA_RULE_GROUP_STATEMENT = String.format(
            "DELETE FROM %s WHERE ips_rule_id = ? AND group_id = ?", "rule_group_actions");

    private static final String DELETE_RGA_RULES_GROUP_STATEMENT = String.join(" ",
            DELETE_FROM, "rule_group_actions", " WHERE ips_rule_id in (%s)");

    /**
     * The (group_id, ips_rule_id) primary key means re-adding a rule to a group overwrites that
     * pair's action and sec_levels rather than adding a duplicate.
     */
    private static final String INSERT_RGA_STATEMENT = String.join(" ",
            INSERT_OR_REPLACE_INTO, "rule_group_actions",
            "(group_id, ips_rule_id, ips_rule_action, sec_levels) values (?,?,?,?)");

    /**
     * Because the metadata table has no key, this delete runs before each metadata insert so a
     * rule keeps a single row.
     */
    private static final String DELETE_RULE_META_STATEMENT = String.join(" ",
            DELETE_FROM, "custom_ips_rule_metadata", "WHERE rule_id = ?");

    private static final String DELETE_RULES_META_STATEMENT = String.join(" ",
            DELETE_FROM, "custom_ips_rule_metadata", "WHERE rule_id in (%s)");

    private static final String INSERT_RULE_META_STATEMENT = String.join(" ",
            INSERT_OR_REPLACE_INTO, "custom_ips_rule_metadata",
            "(rule_id, checks, sets, services) VALUES (?,?,?,?)");

    private static final String UPDATE_RULE_META_STATEMENT = String.join(" ",
            "UPDATE", "custom_ips_rule_metadata",
            "SET checks = ?, sets = ?, services = ? WHERE rule_id = ?");

    /**
     * Ends at "values " on purpose: addRulesToGroup appends one (?,?,?,?) tuple per rule to build
     * a multi-row insert.
     */
    private static final String ADD_RULES_TO_GROUP = String.join(" ",
            INSERT_OR_REPLACE_INTO, "rule_group_actions",
            "(group_id, ips_rule_id, ips_rule_action, sec_levels) values ");

    /**
     * Ends at IN so removeRulesFromGroup can append a parenthesised ? list; the group id is always
     * the first bound value.
     */
    private static final String REMOVE_RULES_FROM_GROUP = String.join(" ",
            DELETE_FROM, "rule_group_actions", " WHERE group_id = ? AND ips_rule_id IN ");

    private static final String GET_RULE_ACTION = String.join(" ",
            "SELECT action FROM ", "ips_rules", "WHERE id = ? LIMIT 1");

    private static final String DELETE_LOG = "Deleted {} row(s) in {}";
    private static final String INSERT_LOG = "Inserted {} row(s) in {}";
    private static final String UPDATE_LOG = "Updated {} row(s) in {}";

    private static final String NULL = "NULL";
    private static final String COMMA = ", ";

    private static final String VALUE = "?";

    private static final String VALUES_4 = "(?,?,?,?)";

    /**
     * 0xf sets the four low bits of sec_levels; every group row written by this class uses this
     * value.
     */
    private static final int ENABLE_ALL_SEC_LEVELS = 0xf;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesDbOperationsImpl.class);

    /**
     * Supplies both the DDL helpers and the template used for every query, so all statements here
     * go through the same database access.
     */
    private final SnortDbOperations snortDbOperations;
    private final IntrusionPolicyUtils intrusionPolicyUtils;

    @Autowired
    public CustomRulesDbOperationsImpl(final SnortDbOperations snortDbOperations,
                                       final IntrusionPolicyUtils intrusionPolicyUtils) {
        this.snortDbOperations = snortDbOperations;
        this.intrusionPolicyUtils = intrusionPolicyUtils;
    }

    /**
     * Creates the rule table and its indexes first, then the group-action table and its indexes,
     * then the metadata table without any index.
     */
    @Override
    public void createTable() {

        LOGGER.info("Creating {} table for custom rules (Snort3 IPS).", "ips_rules");

        String columnsText = "id TEXT NOT NULL PRIMARY KEY, " +
                "gid INTEGER NOT NULL, " +
                "sid INTEGER NOT NULL, " +
                "rule_text TEXT NOT NULL, " +
                "msg TEXT NOT NULL, " +
                "rev_uuid TEXT NOT NULL, " +
                "rev INTEGER NOT NULL, " +
                "version TEXT NOT NULL, " +
                "action TEXT NOT NULL, " +
                "reference TEXT";

        snortDbOperations.createTable("ips_rules", columnsText);

        // Index names follow table_column_idx; for example, "ips_rules_gid_idx" covers the pair
        // (gid, sid) so lookups by gid and sid can use it.
        String indexName = "ips_rules" + '_' + "gid" + "_idx";

        snortDbOperations.createIndex(indexName, "ips_rules", "gid", "sid");

        indexName = "ips_rules" + '_' + "sid" + "_idx";

        snortDbOperations.createIndex(indexName, "ips_rules", "sid");
        indexName = "ips_rules" + '_' + "id" + "_idx";

        snortDbOperations.createIndex(indexName, "ips_rules", "id");

        LOGGER.info("Creating {} table for custom rules rga (Snort3 IPS).", "rule_group_actions");

        columnsText = "group_id TEXT NOT NULL, "
                + "ips_rule_id TEXT NOT NULL, "
                + "ips_rule_action INTEGER NOT NULL, "
                + "sec_levels INTEGER NOT NULL, "
                + "PRIMARY KEY (group_id, ips_rule_id)";

        snortDbOperations.createTable("rule_group_actions", columnsText);

        indexName = "rule_group_actions" + '_' + "rule" + "_idx";
        snortDbOperations.createIndex(
                indexName,
                "rule_group_actions",
                "ips_rule_id"
        );

        // "rule_group_actions_group_idx" covers (group_id, ips_rule_id), the same columns as that
        // table's primary key, so group-first lookups are indexed.
        indexName = "rule_group_actions" + '_' + "group" + "_idx";
        snortDbOperations.createIndex(
                indexName,
                "rule_group_actions",
                "group_id",
                "ips_rule_id"
        );

        LOGGER.info("Creating {} table for custom rules rga (Snort3 IPS).", "custom_ips_rule_metadata");

        // This table has no primary key, so INSERT OR REPLACE cannot replace an existing row; the
        // inserts remove a rule's earlier row first.
        columnsText = "rule_id TEXT NOT NULL, checks TEXT, sets TEXT, services TEXT";

        snortDbOperations.createTable("custom_ips_rule_metadata", columnsText);
    }

    /**
     * Drops all three tables in one call, which removes both the rows and the structure;
     * createTable must run again before any insert.
     */
    @Override
    public void dropTable() {
        final List<String> tableNamesToDrop = new ArrayList<>();

        tableNamesToDrop.add("ips_rules");
        tableNamesToDrop.add("rule_group_actions");
        tableNamesToDrop.add("custom_ips_rule_metadata");

        snortDbOperations.dropTables(tableNamesToDrop);
    }

    /**
     * For each table, copies the schema from its DEPLOYED_-prefixed counterpart only when that
     * table exists; a missing deployed table leaves the working table as it is.
     */
    @Override
    public void initTableWithDeployedSchema() {
        if (snortDbOperations.doesTableExist("DEPLOYED_ips_rules")) {
            this.snortDbOperations.copyTableSchema("DEPLOYED_ips_rules", "ips_rules");
        }

        if (snortDbOperations.doesTableExist("DEPLOYED_rule_group_actions")) {
            this.snortDbOperations.copyTableSchema("DEPLOYED_rule_group_actions", "rule_group_actions");
        }

        if (snortDbOperations.doesTableExist("DEPLOYED_custom_ips_rule_metadata")) {
            this.snortDbOperations.copyTableSchema("DEPLOYED_custom_ips_rule_metadata",
                    "custom_ips_rule_metadata");
        }
    }

    /**
     * Empties all three tables but keeps their structure and indexes, unlike dropTable.
     */
    @Override
    public void cleanTable() {
        final List<String> tableNamesToClear = new ArrayList<>();

        tableNamesToClear.add("ips_rules");
        tableNamesToClear.add("rule_group_actions");
        tableNamesToClear.add("custom_ips_rule_metadata");

        snortDbOperations.deleteAllRecordsFrom(tableNamesToClear);
    }

    /**
     * When ruleGroupUuids is empty, the rule and metadata are still written but no group rows are.
     */
    @Override
    public void insertRule(final IntrusionRule rule, final Set<String> ruleGroupUuids) {
        // The uuid fills both id and rev_uuid. The action is upper-cased to look up an
        // IntrusionRuleState, and that state's string form is lower-cased for storage. The
        // reference column receives the NULL string constant.
        int rowsUpdated = snortDbOperations.getTemplate().update(INSERT_RULE_STATEMENT, rule.getUuid(),
                rule.getGid(),
                rule.getSid(),
                rule.getRuleData(),
                rule.getMsg(),
                rule.getUuid(),
                rule.getRevision(),
                rule.getVersion(),
                IntrusionRuleState.getByName(rule.getAction().toUpperCase()).toString().toLowerCase(),
                NULL);

        LOGGER.info(INSERT_LOG, rowsUpdated, "ips_rules");

        // Insert into rule_group_actions
        ruleGroupUuids.forEach(ruleGroupUuid -> {
            // The comparison is case-sensitive, so only exactly "drop" becomes "block" before the
            // numeric lookup; any other action text is passed through unchanged.
            final String action = rule.getAction().equals("drop") ? "block" : rule.getAction();

            final int rowsRGAUpdated = snortDbOperations.getTemplate().update(INSERT_RGA_STATEMENT,
                    ruleGroupUuid,
                    rule.getUuid(),
                    intrusionPolicyUtils.getActionValue(action),
                    ENABLE_ALL_SEC_LEVELS);

            LOGGER.info(INSERT_LOG, rowsRGAUpdated, "rule_group_actions");
        });

        // Insert into custom_ips_rule_metadata, first removing any earlier row for this rule
        snortDbOperations.getTemplate().update(DELETE_RULE_META_STATEMENT, rule.getUuid());
        // getAsJsonArray returns null for a null list, so a rule without flowbits or services
        // stores SQL null in that column rather than "[]".
        rowsUpdated = snortDbOperations.getTemplate().update(INSERT_RULE_META_STATEMENT, rule.getUuid(),
                getAsJsonArray(rule.getFlowbitCheckers()),
                getAsJsonArray(rule.getFlowbitSetters()),
                getAsJsonArray(rule.getServices()));

        LOGGER.info(INSERT_LOG, rowsUpdated, "custom_ips_rule_metadata");
    }

    /**
     * Unlike insertRule, this returns without writing anything when either collection is empty, so
     * a rule is never stored here without at least one group.
     */
    @Override
    public void insertRulesBatch(final Collection<IntrusionRule> rules, final Set<String> ruleGroupsUuids) {
        if (CollectionUtils.isEmpty(rules) || CollectionUtils.isEmpty(ruleGroupsUuids)) {
            LOGGER.error("either rules or ruleGroupUuids is empty");
            return;
        }

        final List<Object[]> ruleArgsBatch = new ArrayList<>();
        final List<Object[]> rgaArgsBatch = new ArrayList<>();
        final List<Object[]> metaArgsBatch = new ArrayList<>();

        for (IntrusionRule rule : rules) {
            // Sets the revision uuid to the rule uuid on the passed-in object itself, so rev_uuid
            // ends up equal to id, as in insertRule.
            rule.setRevisionUuid(rule.getUuid());
            ruleArgsBatch.add(new Object[]{rule.getUuid(),
                    rule.getGid(),
                    rule.getSid(),
                    rule.getRuleData(),
                    rule.getMsg(),
                    rule.getRevisionUuid(),
                    rule.getRevision(),
                    rule.getVersion(),
                    IntrusionRuleState.getByName(rule.getAction().toUpperCase()).toString().toLowerCase(),
                    NULL});
            metaArgsBatch.add(new Object[]{rule.getUuid(),
                    getAsJsonArray(rule.getFlowbitCheckers()),
                    getAsJsonArray(rule.getFlowbitSetters()),
                    getAsJsonArray(rule.getServices())});
            // Builds one group row per rule per group; for example, 3 rules and 2 groups give 6
            // tuples in rgaArgsBatch.
            final String action = rule.getAction().equals("drop") ? "block" : rule.getAction();
            for (String groupId : ruleGroupsUuids) {
                rgaArgsBatch.add(new Object[]{groupId,
                        rule.getUuid(),
                        intrusionPolicyUtils.getActionValue(action),
                        ENABLE_ALL_SEC_LEVELS});
            }
        }
        // Insert rules
        int count = Arrays.stream(snortDbOperations.getTemplate().batchUpdate(
                INSERT_RULE_STATEMENT, ruleArgsBatch)).reduce(0, Integer::sum);

        LOGGER.info(INSERT_LOG, count, "ips_rules");

        // Insert into rule_group_actions
        count = Arrays.stream(snortDbOperations.getTemplate().batchUpdate(
                INSERT_RGA_STATEMENT, rgaArgsBatch)).reduce(0, Integer::sum);

        LOGGER.info(INSERT_LOG, count, "rule_group_actions");

        // Insert into rule_metadata, first removing any earlier row for these rules
        snortDbOperations.getTemplate().batchUpdate(DELETE_RULE_META_STATEMENT,
                metaArgsBatch.stream().map(args -> new Object[]{args[0]}).collect(Collectors.toList()));
        count = Arrays.stream(snortDbOperations.getTemplate().batchUpdate(
                INSERT_RULE_META_STATEMENT, metaArgsBatch)).reduce(0, Integer::sum);

        LOGGER.info(INSERT_LOG, count, "custom_ips_rule_metadata");

    }

    /**
     * Deletes by uuid from rules, then group actions, then metadata; an unknown uuid simply
     * deletes 0 rows in each table. shouldLog affects only logging.
     */
    @Override
    public void deleteRule(final String uuid, final boolean shouldLog) {
        final int rowsDeleted = snortDbOperations.getTemplate().update(DELETE_RULE_STATEMENT, uuid);

        if (shouldLog) {
            LOGGER.info(DELETE_LOG, rowsDeleted, "ips_rules");
        }

        final int rowsDeletedRGA = snortDbOperations.getTemplate().update(DELETE_RGA_RULE_STATEMENT, uuid);

        if (shouldLog) {
            LOGGER.info(DELETE_LOG, rowsDeletedRGA, "rule_group_actions");
        }

        final int rowsRGR = snortDbOperations.getTemplate().update(DELETE_RULE_META_STATEMENT,
                uuid);

        if (shouldLog) {
            LOGGER.info(DELETE_LOG, rowsRGR, "custom_ips_rule_metadata");
        }

    }

    /**
     * An empty set returns before any statement runs.
     */
    @Override
    public void deleteRules(final Set<String> uuids) {
        if (uuids.isEmpty()) {
            return;
        }
        // one bound parameter per uuid
        final String placeholders = String.join(",", Collections.nCopies(uuids.size(), VALUE));
        // The same args array serves all three statements, since each has exactly uuids.size()
        // placeholders. For example, 3 uuids give "?,?,?" and "WHERE id IN (?,?,?)".
        final Object[] args = uuids.toArray();
        final String deleteRulesMetaQuery = String.format(DELETE_RULES_META_STATEMENT, placeholders);
        final String deleteRulesQuery = String.format(DELETE_RULES_STATEMENT, placeholders);
        final String deleteRGAQuery = String.format(DELETE_RGA_RULES_GROUP_STATEMENT, placeholders);

        snortDbOperations.getTemplate().update(deleteRulesMetaQuery, args);
        snortDbOperations.getTemplate().update(deleteRulesQuery, args);
        snortDbOperations.getTemplate().update(deleteRGAQuery, args);
    }

    /**
     * Delegates with logging turned on.
     */
    @Override
    public void updateRule(final IntrusionRule rule, final Set<String> groupIds) {
        updateRule(rule, groupIds, true);
    }

    @Override
    public void updateRule(final IntrusionRule rule, final Set<String> groupIds, final boolean shouldLog) {
        // Arguments follow UPDATE_RULE_STATEMENT's order, with the uuid as rev_uuid and again as
        // the trailing WHERE id. The reference column is not changed. If no row has that id, the
        // count is 0 and nothing is inserted.
        int count = snortDbOperations.getTemplate().update(UPDATE_RULE_STATEMENT, rule.getGid(),
                rule.getSid(),
                rule.getRuleData(),
                rule.getMsg(),
                rule.getUuid(),
                rule.getRevision(),
                rule.getVersion(),
                IntrusionRuleState.getByName(rule.getAction().toUpperCase()).toString().toLowerCase(),
                rule.getUuid());

        if (shouldLog) {
            LOGGER.info(UPDATE_LOG, count, "ips_rules");
        }

        // delete all rga entries for this rule
        count = snortDbOperations.getTemplate().update(DELETE_RGA_RULE_STATEMENT, rule.getUuid());

        if (shouldLog) {
            LOGGER.info(DELETE_LOG, count, "rule_group_actions");
        }

        // recreate all the entries in rga table
        groupIds.forEach(groupId -> {

            final String action = rule.getAction().equals("drop") ? "block" : rule.getAction();
            final int rowsRGAUpdated = snortDbOperations.getTemplate().update(INSERT_RGA_STATEMENT,
                    groupId,
                    rule.getUuid(),
                    intrusionPolicyUtils.getActionValue(action),
                    ENABLE_ALL_SEC_LEVELS);

            if (shouldLog) {
                LOGGER.info(INSERT_LOG, rowsRGAUpdated, "rule_group_actions");
            }
        });

        // update meta data
        count = snortDbOperations.getTemplate().update(UPDATE_RULE_META_STATEMENT,
                getAsJsonArray(rule.getFlowbitCheckers()),
                getAsJsonArray(rule.getFlowbitSetters()),
                getAsJsonArray(rule.getServices()),
                rule.getUuid());

        if (shouldLog) {
            LOGGER.info(UPDATE_LOG, count, "custom_ips_rule_metadata");
        }
    }

    /**
     * The action is already numeric and is bound as given, with no drop-to-block renaming or
     * lookup.
     */
    @Override
    public void insertRuleGroupActions(final String ruleID, final Integer action, final Set<String> groupIds) {
        groupIds.forEach(groupId ->
                snortDbOperations.getTemplate().update(INSERT_RGA_STATEMENT,
                        groupId, ruleID, action, ENABLE_ALL_SEC_LEVELS));
    }

    /**
     * Builds a single multi-row statement. For example, two ids give "values (?,?,?,?), (?,?,?,?)"
     * with 8 bound values in group, rule, action and levels order.
     */
    @Override
    public void addRulesToGroup(final String groupId, final Set<String> ruleIDs) {
        if (CollectionUtils.isEmpty(ruleIDs)) {
            return;
        }

        // INSERT OR REPLACE INTO rule_group_actions (group_id, ips_rule_id, ips_rule_action, sec_levels) values
        // (?,?,?,?), (?,?,?,?), (?,?,?,?)

        final List<Object> params = new ArrayList<>();

        final StringBuilder srb = new StringBuilder(ADD_RULES_TO_GROUP);
        final Iterator<String> ruleIDsIterator = ruleIDs.iterator();
        while (ruleIDsIterator.hasNext()) {
            srb.append(VALUES_4);
            final String ruleId = ruleIDsIterator.next();
            params.add(groupId);
            params.add(ruleId);
            // The action comes from the rule's stored ips_rules row and is upper-cased before
            // getActionValue. A null result throws before the statement runs, so no rows from this
            // call are inserted.
            final String action = snortDbOperations.getTemplate().queryForObject(GET_RULE_ACTION, String.class,
                    ruleId);
            if (null == action) {
                LOGGER.error("Action not found for ips rule id {}", ruleId);
                throw new ApplicationException("GENERAL.unknownError");
            }
            params.add(intrusionPolicyUtils.getActionValue(action.toUpperCase()));
            params.add(ENABLE_ALL_SEC_LEVELS);

            // Adds a separator only between tuples, so the last tuple has no trailing comma.
            if (ruleIDsIterator.hasNext()) {
                srb.append(COMMA);
            }
        }

        snortDbOperations.getTemplate().update(srb.toString(), params.toArray());
    }

    /**
     * Removes just one (rule, group) pair; the rule and its other group rows remain.
     */
    @Override
    public void deleteRuleGroupAction(final String ruleId, final String groupId) {
        snortDbOperations.getTemplate().update(DELETE_RGA_RULE_GROUP_STATEMENT, ruleId, groupId);
    }

    /**
     * Only group-action rows are removed; the rules and their metadata stay in place. For example,
     * ids r1 and r2 give "IN (?, ?)" bound with [group, r1, r2].
     */
    @Override
    public void removeRulesFromGroup(final String groupId, final Set<String> ruleIDs) {
        if (CollectionUtils.isEmpty(ruleIDs)) {
            return;
        }

        // DELETE FROM rule_group_actions WHERE group_id = ? AND ips_rule_id IN (?, ?, ?)

        final List<Object> params = new ArrayList<>();
        params.add(groupId);

        final StringBuilder srb = new StringBuilder(REMOVE_RULES_FROM_GROUP);
        srb.append('(');

        final Iterator<String> ruleIDsIterator = ruleIDs.iterator();
        while (ruleIDsIterator.hasNext()) {
            srb.append(VALUE);
            params.add(ruleIDsIterator.next());
            if (ruleIDsIterator.hasNext()) {
                srb.append(COMMA);
            }
        }

        srb.append(')');

        snortDbOperations.getTemplate().update(srb.toString(), params.toArray());
    }

    /**
     * Returns null for null and "[]" for an empty list. Otherwise it wraps each element in double
     * quotes as-is and joins them with ", "; for example, a and b become ["a", "b"].
     */
    private String getAsJsonArray(final List<String> data) {
        if (null == data) {
            return null;
        }
        if (data.isEmpty()) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        final String dataFormat = "\"%s\"";

        int i = 0;
        // The loop stops one short of the end so the last element is appended after it without a
        // trailing separator.
        for (; i < data.size() - 1; i++) {
            sb.append(String.format(dataFormat + COMMA, data.get(i)));
        }

        sb.append(String.format(dataFormat, data.get(i))).append(']');

        return sb.toString();
    }
}

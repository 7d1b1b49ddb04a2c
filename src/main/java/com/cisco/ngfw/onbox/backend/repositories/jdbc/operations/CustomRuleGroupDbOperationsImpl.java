/*
 * Stores custom intrusion rule groups in the SQLite rule_groups table. Table and index creation,
 * dropping, clearing and schema copying are passed to SnortDbOperations, and the row statements
 * run through its JDBC template. The table is set up either by createTable or by
 * initTableWithDeployedSchema, which copies the schema of DEPLOYED_rule_groups if that table
 * exists. Insert and update write an empty parent_id and turn a null description or version into
 * an empty string. Deleting a group also removes its rows from rule_group_actions.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class for basic custom rule group initial sqlite operations
 * such as table creation and drop
 */
@Component
public class CustomRuleGroupDbOperationsImpl implements CustomRuleGroupDbOperations {
    /**
     * Takes one parameter, the group uuid; deleteRuleGroup runs it before deleting the group's
     * actions.
     */
    private static final String DELETE_GROUP_STATEMENT =
            String.join(" ",
                    "DELETE FROM",
                    "rule_groups",
                    "WHERE group_id = ?"
            );
    /**
     * INSERT OR REPLACE replaces an existing row with the same group_id primary key instead of
     * failing, so inserting a known uuid again overwrites that group. The placeholders are bound
     * in the order group_id, group_name, parent_id, description, version.
     */
    private static final String INSERT_GROUP_STATEMENT =
            String.join(" ",
                    "INSERT OR REPLACE INTO",
                    "rule_groups",
                    "(group_id, group_name, parent_id, description, version) values (?,?,?,?,?)"
            );
    /**
     * The parameter order is not the insert order: name, description, parent_id and version come
     * first and group_id last for the WHERE clause. A uuid with no row updates zero rows and
     * inserts nothing.
     */
    private static final String UPDATE_GROUP_STATEMENT =
            String.join(" ",
                    "UPDATE",
                    "rule_groups",
                    "set group_name = ?, description = ?, parent_id = ?, version = ? WHERE group_id = ?"
            );
    /**
     * Clears every action row of one group in rule_group_actions, a table this class never
     * creates.
     */
    private static final String DELETE_GROUP_ACTION_STATEMENT =
            String.join(" ",
                    "DELETE FROM",
                    "rule_group_actions",
                    "WHERE group_id = ?");
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRuleGroupDbOperationsImpl.class);
    private final SnortDbOperations snortDbOperations;

    @Autowired
    public CustomRuleGroupDbOperationsImpl(final SnortDbOperations snortDbOperations) {
        this.snortDbOperations = snortDbOperations;
    }

    @Override
    public void createTable() {
        LOGGER.info("Creating rule_groups table for custom rule groups (Snort3 IPS).");
        // Every column is NOT NULL, which is why insert and update replace a null description or
        // version with an empty string.
        snortDbOperations.createTable(
                "rule_groups",
                "group_id TEXT NOT NULL PRIMARY KEY, group_name TEXT NOT NULL, parent_id TEXT NOT NULL, "
                        + "description TEXT NOT NULL, version TEXT NOT NULL"
        );

        // Indexes group_id alone; the empty array adds no further columns.
        snortDbOperations.createIndex(
                "rule_groups_idx",
                "rule_groups",
                "group_id",
                new String[0]
        );
    }

    @Override
    public void dropTable() {
        snortDbOperations.dropTables(Collections.singletonList("rule_groups"));
    }

    @Override
    public void cleanTable() {
        snortDbOperations.deleteAllRecordsFrom(Collections.singletonList("rule_groups"));
    }

    @Override
    public void insertRuleGroup(final IntrusionRuleGroup ruleGroup) {
        // For example, a group with a null description and version "1" is stored with description
        // "" and version "1".
        final String description = ruleGroup.getDescription() != null ? ruleGroup.getDescription() : "";
        final String version = ruleGroup.getVersion() != null ? ruleGroup.getVersion() : "";
        // parentUuid currently not supported, using an empty String placeholder instead
        final int rowsUpdated = snortDbOperations.getTemplate()
                .update(INSERT_GROUP_STATEMENT, ruleGroup.getUuid(), ruleGroup.getName(), "", description, version);
        LOGGER.info("Inserted {} row(s) in {}", rowsUpdated, "rule_groups");
    }

    @Override
    public void deleteRuleGroup(String uuid) {
        // The group row is deleted first, then its action rows. If the uuid matches nothing, both
        // steps log zero rows and nothing fails.
        final int rowsDeleted = snortDbOperations.getTemplate().update(DELETE_GROUP_STATEMENT, uuid);
        LOGGER.info("Deleted {} row(s) in {}", rowsDeleted, "rule_groups");
        // Also delete the group's entries from rule_group_actions
        final int groupActionRowsDeleted = snortDbOperations.getTemplate().update(DELETE_GROUP_ACTION_STATEMENT, uuid);
        LOGGER.info("Deleted {} row(s) in {}", groupActionRowsDeleted, "rule_group_actions");
    }

    @Override
    public void updateRuleGroup(final IntrusionRuleGroup ruleGroup) {
        // Same null handling as insertRuleGroup, so an update never binds null to a NOT NULL
        // column.
        final String description = ruleGroup.getDescription() != null ? ruleGroup.getDescription() : "";
        final String version = ruleGroup.getVersion() != null ? ruleGroup.getVersion() : "";
        // parentUuid currently not supported, using an empty String placeholder instead
        final int rowsUpdated = snortDbOperations.getTemplate()
                .update(UPDATE_GROUP_STATEMENT, ruleGroup.getName(), description, "", version, ruleGroup.getUuid());
        // A count of zero means no group had that uuid.
        LOGGER.info("Updated {} row(s) in {}", rowsUpdated, "rule_groups");

    }

    @Override
    public void initTableWithDeployedSchema() {
        // The copy happens only when the deployed table exists. Otherwise rule_groups is left as
        // it is.
        if (snortDbOperations.doesTableExist("DEPLOYED_rule_groups")) {
            snortDbOperations.copyTableSchema("DEPLOYED_rule_groups", "rule_groups");
        }
    }
}

/*
 * Declares the database operations for custom intrusion rule groups: table creation, dropping and
 * clearing, single-group insert, delete and update, and schema initialisation.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

public interface CustomRuleGroupDbOperations {

    void createTable();

    void dropTable();

    void cleanTable();

    void insertRuleGroup(final IntrusionRuleGroup ruleGroup);

    void deleteRuleGroup(final String uuid);

    void updateRuleGroup(final IntrusionRuleGroup ruleGroup);

    void initTableWithDeployedSchema();
}

/*
 * Bundles four database helpers, for rule overrides, rule-group overrides, custom rule groups and
 * custom rules, so that each schema lifecycle step runs across all four tables in one call.
 * Create, clean, drop and deployed-schema initialization each forward to the helpers in the same
 * fixed order.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Manages the snort3 custom IPS tables as one unit; the profile keeps it out of the test profile.
 */
@Component
@Profile("!test")
public class Snort3CustomIpsSchemaManager implements DeploymentDbSchemaManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(Snort3CustomIpsSchemaManager.class);

    /**
     * The four helpers are injected through the constructor and never reassigned.
     */
    private final CustomRuleGroupDbOperations customRuleGroupDbOperations;
    private final OverriddenRuleDbOperations overriddenRuleDbOperations;
    private final OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations;
    private final CustomRulesDbOperations customRulesDbOperations;

    @Autowired
    public Snort3CustomIpsSchemaManager(CustomRuleGroupDbOperations customRuleGroupDbOperations,
                                        OverriddenRuleDbOperations overriddenRuleDbOperations,
                                        OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations,
                                        CustomRulesDbOperations customRulesDbOperations) {
        this.customRuleGroupDbOperations = customRuleGroupDbOperations;
        this.overriddenRuleDbOperations = overriddenRuleDbOperations;
        this.overriddenRuleGroupDbOperations = overriddenRuleGroupDbOperations;
        this.customRulesDbOperations = customRulesDbOperations;
    }

    @Override
    public void initializeTablesAndIndices() {
        // The table names in these log lines are literal strings rather than values read from the
        // helpers.
        LOGGER.info("Creating {} table for snort3 rule overrides", "ips_rule_overrides");
        overriddenRuleDbOperations.createRuleTable();

        LOGGER.info("Creating {} table for snort3 rule group overrides", "ips_rule_group_overrides");
        overriddenRuleGroupDbOperations.createRuleGroupTable();

        // The custom-group and custom-rule tables are created with no log line, unlike the two
        // override tables above.
        customRuleGroupDbOperations.createTable();

        customRulesDbOperations.createTable();
    }

    /**
     * Visits the helpers in the creation order; an exception from one helper stops the remaining
     * calls, since nothing here catches it.
     */
    public void cleanTables() {
        overriddenRuleDbOperations.cleanTable();

        overriddenRuleGroupDbOperations.cleanTable();

        customRuleGroupDbOperations.cleanTable();

        customRulesDbOperations.cleanTable();
    }

    @Override
    public void dropTablesAndIndices() {
        // Drops in the same order the tables were created, not in reverse.
        overriddenRuleDbOperations.dropRuleTable();

        overriddenRuleGroupDbOperations.dropRuleGroupTable();

        customRuleGroupDbOperations.dropTable();

        customRulesDbOperations.dropTable();
    }

    /**
     * Uses the same order again and adds no logging or error handling of its own.
     */
    public void initTablesWithDeployedSchema() {
        overriddenRuleDbOperations.initTableWithDeployedSchema();

        overriddenRuleGroupDbOperations.initTableWithDeployedSchema();

        customRuleGroupDbOperations.initTableWithDeployedSchema();

        customRulesDbOperations.initTableWithDeployedSchema();
    }
}

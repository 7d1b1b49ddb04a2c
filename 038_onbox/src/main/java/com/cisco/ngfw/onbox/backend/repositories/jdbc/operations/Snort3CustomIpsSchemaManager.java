/*
 * Creates, empties and drops the Snort 3 rule override and rule group override tables by calling
 * the two operation beans, handling the rule table before the group table in each method. The
 * component is registered in every Spring profile except "test".
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class Snort3CustomIpsSchemaManager implements DeploymentDbSchemaManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(Snort3CustomIpsSchemaManager.class);
    private final OverriddenRuleDbOperations overriddenRuleDbOperations;
    private final OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations;

    @Autowired
    public Snort3CustomIpsSchemaManager(OverriddenRuleDbOperations overriddenRuleDbOperations, OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations) {
        this.overriddenRuleDbOperations = overriddenRuleDbOperations;
        this.overriddenRuleGroupDbOperations = overriddenRuleGroupDbOperations;
    }

    public void initializeTablesAndIndices() {
        LOGGER.info("Creating {} table for snort3 intrusion signatures", "ips_rule_overrides");
        overriddenRuleDbOperations.createRuleTable();
        LOGGER.info("Creating {} table for snort3 intrusion signatures", "ips_rule_group_overrides");
        overriddenRuleGroupDbOperations.createRuleGroupTable();
    }

    /**
     * Deletes the rows of both tables while keeping the tables themselves.
     */
    public void cleanTables(){
        overriddenRuleDbOperations.cleanTable();
        overriddenRuleGroupDbOperations.cleanTable();
    }

    /**
     * Removes both tables entirely, so initializeTablesAndIndices must run again before any
     * override can be exported.
     */
    public void dropTablesAndIndices(){
        overriddenRuleDbOperations.dropRuleTable();
        overriddenRuleGroupDbOperations.dropRuleGroupTable();
    }

    /**
     * Gives both override tables the schema of their deployed copies, where those exist.
     */
    public void initTablesWithDeployedSchema() {
        overriddenRuleDbOperations.initTableWithDeployedSchema();
        overriddenRuleGroupDbOperations.initTableWithDeployedSchema();
    }

}

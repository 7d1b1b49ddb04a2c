package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.Snort3CustomIpsSchemaManager;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * This is a mock initializer of the Snort3 custom IPS tables and indices.
 * Tests might require the tables and indices in order to ensure the required structure exists.
 */

@Profile("test")
@Component
public class Snort3CustomIpsSchemaManagerMock extends Snort3CustomIpsSchemaManager{

    /**
     * Passes both operation beans straight to the parent, which does the actual schema work.
     */
    public Snort3CustomIpsSchemaManagerMock(OverriddenRuleDbOperations ruleDbOperations, OverriddenRuleGroupDbOperations ruleGroupDbOperations) {
        super(ruleDbOperations, ruleGroupDbOperations);
    }

    @Override
    @PostConstruct
    public void initializeTablesAndIndices(){
        super.initializeTablesAndIndices();
    }
}

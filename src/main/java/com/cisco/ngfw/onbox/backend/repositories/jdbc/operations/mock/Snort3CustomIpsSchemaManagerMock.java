/*
 * Test-profile Spring bean that subclasses the schema manager, passing the same four rule and
 * rule-group database operations to the parent constructor. Its override only delegates to the
 * parent method. The @PostConstruct here makes Spring run the table and index setup once the bean
 * has been built in the test profile.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CustomRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CustomRulesDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.Snort3CustomIpsSchemaManager;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class Snort3CustomIpsSchemaManagerMock extends Snort3CustomIpsSchemaManager {

    public Snort3CustomIpsSchemaManagerMock(CustomRuleGroupDbOperations customRuleGroupDbOperations,
                                            OverriddenRuleDbOperations ruleDbOperations,
                                            OverriddenRuleGroupDbOperations ruleGroupDbOperations,
                                            CustomRulesDbOperations customRulesDbOperations) {
        super(customRuleGroupDbOperations, ruleDbOperations, ruleGroupDbOperations, customRulesDbOperations);
    }

    /**
     * Spring calls this once, after the constructor has received all four operations objects, so
     * the parent's setup runs against injected dependencies.
     */
    @PostConstruct
    @Override
    public void initializeTablesAndIndices() {
        super.initializeTablesAndIndices();
    }
}

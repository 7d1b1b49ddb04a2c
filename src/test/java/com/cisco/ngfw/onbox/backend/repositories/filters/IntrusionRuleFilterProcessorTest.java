/*
 * Gets the intrusion rule filter processor from the factory and checks the query parameters it
 * binds for two sid exclusions.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * GET .../intrusionrules?filter=sid!1000;sid!2000: the processor the repository asks for by the
 * entity's name binds each sid of the rule query's first part, so both rules are left out.
 */
class IntrusionRuleFilterProcessorTest {

    @Test
    void twoSidExclusionsKeepBothValues() {
        // The factory is keyed by the entity's simple class name and returns a general processor,
        // hence the cast.
        IntrusionRuleFilterProcessor processor = (IntrusionRuleFilterProcessor)
                new FilterProcessorFactory().filterProcessorFor(IntrusionRule.class.getSimpleName());
        processor.setEntityClass(IntrusionRule.class);
        // Each criterion is field, value and operator, with ! as the exclusion operator.
        processor.setFilterConstraints(Arrays.asList(new FilterCriteria("sid", "1000", "!"), new FilterCriteria("sid", "2000", "!")));

        // Building the first query part fills the parameter map; the returned text is not checked.
        processor.getCypherQuerySection(IntrusionRuleFilterProcessor.CypherQueryParts.FIRST_PART);

        // Compared as a set of integers, so parameter names and order do not matter, but each sid
        // has to be bound on its own and as a number.
        assertEquals(new HashSet<>(Arrays.asList(1000, 2000)), new HashSet<>(processor.getParameterMap().values()));
    }
}

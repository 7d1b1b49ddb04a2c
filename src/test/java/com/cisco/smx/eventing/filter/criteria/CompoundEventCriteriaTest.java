package com.cisco.smx.eventing.filter.criteria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.eventing.event.Event;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompoundEventCriteriaTest {

    /** A sub-criterion that matches by value and, as the field criteria do, applies its own negation. */
    private static EventCriteria negated(boolean value) {
        EventCriteria criteria = new EventCriteria(0, EventCriteria.Op.EQ) {
            public boolean matches(Event e) {
                return isNegated ? !value : value;
            }

            public Object getValue() {
                return value;
            }

            public Object[] getValues() {
                return new Object[] { value };
            }

            public void appendStatistics(StringBuilder buffer) {
            }
        };
        criteria.negate();
        return criteria;
    }

    @Test
    void negatedAndMatchesWhenOneSubCriterionFails() {
        // not (true and false), with each sub-criterion negated as for a negated OR
        CompoundEventCriteria criteria = new CompoundEventCriteria(List.of(negated(true), negated(false)));
        criteria.negate();

        assertTrue(criteria.matches(null));
    }
}

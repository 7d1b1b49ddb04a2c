/*
 * Turns filter criteria into constraints for queries over file types, and renders a constraint's
 * values as parameterised Cypher conditions. Name and direction become plain property constraints,
 * while rule action and malware capability get dedicated constraint types.
 * parameterizeConstraintName binds each value to a fresh numbered parameter and compares it with
 * the matching property of n.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.MalwareCapabilityConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.RuleActionConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTypeFilterProcessor extends GenericFilterProcessor {

    private static Logger logger = LoggerFactory.getLogger(FileTypeFilterProcessor.class);
    private static final String NAME_FILTER = "name";
    private static final String DIRECTION_FILTER = "direction";
    private static final String RULE_ACTION_FILTER = "ruleaction";
    private static final String MALWARE_CAPABILITIES_FILTER = "malwarecapabilities";
    
    /**
     * Static, so parameter suffixes keep increasing across calls and instances and never repeat.
     */
    private static int count=1;

    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            // Keys are matched case-insensitively because they are lower-cased first.
            String key = criteria.getKey().toLowerCase();

            if (NAME_FILTER.equals(key)) {
                PropertyConstraint propertyConstraint = new PropertyConstraint("name",
                        criteria.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (DIRECTION_FILTER.equals(key)) {
                // Unlike the category processor, direction here is a plain property constraint
                // with a lower-cased value.
                PropertyConstraint propertyConstraint = new PropertyConstraint("direction",
                        criteria.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (RULE_ACTION_FILTER.equals(key)) {
                // Rule action and malware capability values are upper-cased before being wrapped.
                RuleActionConstraint ruleActionConstraint = new RuleActionConstraint(criteria.getValue().toUpperCase());
                filterConstraints.addConstraint(ruleActionConstraint);
            } else if (MALWARE_CAPABILITIES_FILTER.equals(key)) {
                MalwareCapabilityConstraint malwareCapabilityConstraint = new MalwareCapabilityConstraint(criteria.getValue().toUpperCase());
                filterConstraints.addConstraint(malwareCapabilityConstraint);
            } else {
                // An unknown key throws, leaving only the constraints built before it.
                logger.error("Filter property not supported");
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }

    public void parameterizeConstraintName(StringBuilder cypherQueryBuilder, FilterConstraint constraint) {
        // orStr starts empty, so only the second and later values are preceded by " OR ".
        String orStr = "";

        cypherQueryBuilder.append('(');

        for (String value: constraint.getValues()) {
            cypherQueryBuilder.append(orStr);
            orStr = " OR ";

            // For a constraint named "a.b" with count at 2, the parameter is "ab2", and the next
            // value gets "ab3".
            String adjustedName = constraint.getName().replace(".", "") + Integer.toString(count++);
            addParameter(adjustedName, value);

            // Each value is wrapped on its own and compared with the n-prefixed property. For
            // example, two values on "name" with count at 1 give "(({ name1 } OP n.name) OR ({
            // name2 } OP n.name))".
            cypherQueryBuilder.append("({ ");
            cypherQueryBuilder.append(adjustedName);
            cypherQueryBuilder.append(" } ");
            cypherQueryBuilder.append(constraint.getOperator());
            cypherQueryBuilder.append(" n.");
            cypherQueryBuilder.append(constraint.getName());
            cypherQueryBuilder.append(')');
        }
        cypherQueryBuilder.append(')');
    }
}

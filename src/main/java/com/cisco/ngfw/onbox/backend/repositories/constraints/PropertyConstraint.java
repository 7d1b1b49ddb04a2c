package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constraint class based on {@link FilterConstraint} that checks for a property on a node in an active match pattern <br>
 * Example: "m.logo" checks for an exact match of the logo property on an application node (must be qualified by labels) <br>
 * Example: "id" checks for an exact match of the id property on any node (need not be qualified by labels)
 */
public class PropertyConstraint extends FilterConstraint {
    // Name of the property/property being matched
    private String name;
    private Operator operator;

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyConstraint.class);
    // Keyword to identify that this is the full text search
    private static final String FTS_KEYWORD = "fts";

    /**
     * Ctor that uses the default validation regex to clean up value to match against
     *
     * @param name     Named of the node/property to match
     * @param value    Value to match against
     * @param operator Case insensitive operator to potentially match against the beginning, end of value or a pattern match
     */
    public PropertyConstraint(String name, String value, Operator operator) {
        // The default regex allows letters, digits, dot, comma, underscore, hyphen and space.
        this(name, value, operator, "[a-zA-Z0-9\\.,_\\- ]*");
    }

    /**
     * Ctor
     *
     * @param name            Named of the node/property to match
     * @param value           Value to match against
     * @param operator        Case insensitive operator to potentially match against the beginning, end of value or a pattern match
     * @param validationRegex Regex to use to clean up the values to match against
     */
    public PropertyConstraint(String name, String value, Operator operator, String validationRegex) {

        // A blank name or value is rejected as an unknown error, not a validation error.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(value) || operator == null) {
            LOGGER.error("Cannot create a property constraint with null name or null value or null operator");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        this.name = name;
        this.operator = operator;

        // disallow using fts without it on the RHS of a LIKE clause
        // If we need to have other arbitrary match string through fts we need to parse match and have appropriate expansions
        if (!value.matches(validationRegex)) {
            // For EQUALS, a blanked value matches only empty strings.
            value = "";
        }

        // Full-text search allows only LIKE and wraps the value in "*" wildcards, e.g. "mail"
        // becomes "*mail*".
        if (name.equals(FTS_KEYWORD)) {
            if (!operator.equals(Operator.LIKE)) {
                throw new ApplicationException("VAL.filterNotSupported", new String[0]);
            }
            values.add("*" + value + "*");
        } else {
            switch (operator) {
                case LIKE:
                    // Not escaped. The dot and hyphen allowed by the default regex act as regex
                    // syntax, so "a.b" also matches "axb".
                    values.add(".*" + value + ".*");
                    break;

                case EQUALS:
                    // Lower-cased, so EQUALS assumes the stored property is lower-case. LIKE and
                    // FTS keep their case.
                    values.add(value.trim().toLowerCase());
                    break;

                case IN:
                    // Empty tokens are dropped. Tokens are not trimmed, so "a, b" keeps " b".
                    final String[] vals = StringUtils.split(value.trim().toLowerCase(), ",");
                    for (String item : vals) {
                        values.add(item);
                    }
                    break;

                case NOTEQUALS:
                    values.add(value.trim().toLowerCase());
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * @return name of the neo4j label and property
     */
    @Override
    public String getName() {

        return name;
    }

    /**
     * @return Operator String used in the neo4j match
     */
    @Override
    public String getOperator() {

        return operator.getOperator();
    }

    /**
     * @return Type of this constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.PROPERTY;
    }
}

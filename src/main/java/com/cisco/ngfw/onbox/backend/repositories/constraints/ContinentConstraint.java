package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for Continents associated with Application
 */
public class ContinentConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The continent ids for matching against applications
     */
    public ContinentConstraint(String valueStr) {

        // StringUtils.split drops empty tokens, so "a,,b" yields two ids and a blank string yields
        // an empty list. Tokens are not trimmed individually, so spaces after commas stay in the
        // ids. A null valueStr throws.
        final String[] vals = StringUtils.split(valueStr.trim().toLowerCase(), ",");
        for (String value : vals) {
            values.add(value);
        }
    }

    /**
     * @return Name of the neo4j label and match
     */
    @Override
    public String getName() {

        // Expects the query to bind the continent node as "x".
        return "x.uuid";
    }

    /**
     * @return Operator String used in the neo4j match
     */
    @Override
    public String getOperator() {

        return FilterConstraint.Operator.IN.getOperator();
    }

    /**
     * @return Type of this constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.REFERENCE;
    }
}

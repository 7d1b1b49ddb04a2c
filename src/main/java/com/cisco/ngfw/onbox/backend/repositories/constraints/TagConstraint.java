package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for Tags associated with Application
 */
public class TagConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The tag ids for matching against applications
     */
    public TagConstraint(String valueStr) {

        // Empty tokens are dropped, so a blank string gives an empty list. The ids are
        // lower-cased, and a null valueStr throws.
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

        // Expects the query to bind the tag node as "m".
        return "m.uuid";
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

package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for Categories associated with Application
 */
public class CategoryConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The category ids for matching against applications
     */
    public CategoryConstraint(String valueStr) {

        // StringUtils.split drops empty tokens, so "a,,b" yields two ids and a blank string yields
        // none. Only the whole string is trimmed, so "a, b" keeps a leading space on "b". A null
        // valueStr throws before the split.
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

        // Expects the query to bind the category node as "l".
        return "l.uuid";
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

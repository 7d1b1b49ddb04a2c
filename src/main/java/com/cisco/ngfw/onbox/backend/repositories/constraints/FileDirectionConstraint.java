/*
 * Filters file type categories on the direction of their referred file types, taking one value per
 * comma-separated token.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang3.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for the direction of the file types of a category (bound as "x")
 */
public class FileDirectionConstraint extends FilterConstraint {

    /**
     * @param valueStr comma separated values; a file type matches when it has any of them
     */
    public FileDirectionConstraint(String valueStr) {
        // valueStr must not be null, since trim is called on it. StringUtils.split drops empty
        // tokens but does not trim each one, so "a,,b" gives a and b, while "a, b" gives a and "
        // b".
        for (String value : StringUtils.split(valueStr.trim(), ",")) {
            values.add(value);
        }
    }

    @Override
    public String getName() {
        return "x.direction";
    }

    @Override
    public String getOperator() {
        return FilterConstraint.Operator.EQUALS.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.REFERENCE;
    }
}

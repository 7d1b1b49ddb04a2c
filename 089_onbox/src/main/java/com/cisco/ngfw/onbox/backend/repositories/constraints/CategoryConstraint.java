/*
 * Builds a reference filter that matches l.uuid against comma-separated values with the IN
 * operator, lowercasing the whole input before splitting it into the inherited values list.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang.StringUtils;

/**
 * This is for the category reference constraint
 */
public class CategoryConstraint extends FilterConstraint {

    public CategoryConstraint(String valueStr) {
        //parse comma separated values
        String[] vals = StringUtils.split(valueStr.trim().toLowerCase(), ",");
        for (String value : vals) {
            values.add(value);
        }
    }

    @Override
    public String getName() {
        return "l.uuid";
    }

    @Override
    public String getOperator() {
        return Operator.IN.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.REFERENCE;
    }
}

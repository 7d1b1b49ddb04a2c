/*
 * Builds a productivityIndex property filter of enum type, turning comma-separated numbers into
 * ProductivityRank names matched with IN.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.ProductivityRank;

import org.apache.commons.lang.StringUtils;

/**
 * This is for the productivity criteria constraint
 */
public class ProductivityConstraint extends FilterConstraint {

    public ProductivityConstraint(String valueStr) {
        //parse comma separated values
        String[] vals = StringUtils.split(valueStr.trim(), ",");
        for (String value : vals) {
            // Each token goes through Integer.valueOf, so a non-numeric or space-padded token such
            // as " 2" in "1, 2" throws NumberFormatException.
            values.add(ProductivityRank.fromInt(Integer.valueOf(value)).toString());
        }
    }

    @Override
    public String getName() {
        return "productivityIndex";
    }

    @Override
    public String getOperator() {
        return Operator.IN.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }

    @Override
    public ValueType getValueType() {
        return ValueType.ENUM;
    }
}

/*
 * Builds a riskIndex property filter of enum type, turning comma-separated numbers into RiskRank
 * names matched with IN.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.RiskRank;

import org.apache.commons.lang.StringUtils;

/**
 * This is for the risk criteria constraint
 */
public class RiskConstraint extends FilterConstraint {

    public RiskConstraint(String valueStr) {
        //parse comma separated values
        String[] vals = StringUtils.split(valueStr.trim(), ",");
        for (String value : vals) {
            // Each token goes through Integer.valueOf, so "1, 3" fails on " 3" with
            // NumberFormatException, while "1,3" stores two enum names.
            values.add(RiskRank.fromInt(Integer.valueOf(value)).toString());
        }
    }

    @Override
    public String getName() {
        return "riskIndex";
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

package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.RiskRank;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for risk index of applications
 */
public class RiskConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The risk values for matching against applications
     */
    public RiskConstraint(String valueStr) {

        // Tokens must be integers. Empty tokens are skipped, and tokens are not trimmed, so "1, 2"
        // fails on " 2". The stored value is the rank's name, which the ENUM value type maps back.
        final String[] vals = StringUtils.split(valueStr.trim(), ",");
        for (String value : vals) {
            values.add(RiskRank.fromInt(Integer.valueOf(value)).toString());
        }
    }

    /**
     * @return Name of the neo4j label and property
     */
    @Override
    public String getName() {

        return "riskIndex";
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

        return ConstraintType.PROPERTY;
    }

    /**
     * @return Type of Value for this constraint e.g. for neo4j queries
     */
    @Override
    public ValueType getValueType() {

        // ENUM tells the query to map rank names back to the stored integers.
        return ValueType.ENUM;
    }
}

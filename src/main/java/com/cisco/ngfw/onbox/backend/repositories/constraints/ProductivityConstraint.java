package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.ProductivityRank;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for productivity pattern of applications
 */
public class ProductivityConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The productivity index values for matching against applications
     */
    public ProductivityConstraint(String valueStr) {

        // Each token must parse as an integer. " 1,x" throws NumberFormatException. Tokens are not
        // trimmed, so "1, 2" fails on " 2". The rank name is stored, matching the ENUM value type.
        final String[] vals = StringUtils.split(valueStr.trim(), ",");
        for (String value : vals) {
            values.add(ProductivityRank.fromInt(Integer.valueOf(value)).toString());
        }
    }

    /**
     * @return Name of the neo4j label and property
     */
    @Override
    public String getName() {

        return "productivityIndex";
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

        // ENUM means values hold rank names that are mapped back to the stored integer.
        return ValueType.ENUM;
    }
}

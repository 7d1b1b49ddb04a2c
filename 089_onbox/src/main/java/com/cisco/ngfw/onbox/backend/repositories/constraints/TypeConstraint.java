/*
 * Builds a filter on the types property, whose value type is SET, turning comma-separated numbers
 * into ApplicationType names matched with IN.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.ApplicationType;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This is for the application type constraint
 */
public class TypeConstraint extends FilterConstraint {

    public TypeConstraint(String valueStr) {
        // The set removes repeats, so "1,1,2" stores two names; they reach values in HashSet
        // iteration order, not input order.
        Set<String> set = new HashSet<>();
        //parse comma separated values
        String[] vals = StringUtils.split(valueStr.trim(), ",");
        for (String value : vals) {
            // Integer.valueOf throws on non-numeric or space-padded tokens.
            set.add(ApplicationType.fromInt(Integer.valueOf(value)).toString());
        }
        for (String typeName : set) {
            this.values.add(typeName);
        }
    }

    @Override
    public String getName() {
        return "types";
    }

    @Override
    public ValueType getValueType() {
        return ValueType.SET;
    }

    @Override
    public String getOperator() {
        return Operator.IN.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }
}

package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.models.ApplicationType;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for Type associated with Application
 */
public class TypeConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param valueStr The type ids for matching against applications
     */
    public TypeConstraint(String valueStr) {

        // The set removes duplicates when several ids map to the same type, e.g. "1,1" yields one
        // value. Output order follows the HashSet, not the input.
        final Set<String> set = new HashSet<>();
        final String[] vals = StringUtils.split(valueStr.trim(), ",");
        // Each token must parse as an integer. Tokens are not trimmed, so "1, 2" throws.
        for (String value : vals) {
            set.add(ApplicationType.fromInt(Integer.valueOf(value)).toString());
        }
        for (String type : set) {
            values.add(type);
        }
    }

    /**
     * @return Name of the neo4j label and match
     */
    @Override
    public String getName() {

        return "types";
    }

    /**
     * @return Value type
     */
    @Override
    public ValueType getValueType() {

        // SET means the stored property is an integer set string, and these names are mapped back
        // before matching.
        return ValueType.SET;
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
}

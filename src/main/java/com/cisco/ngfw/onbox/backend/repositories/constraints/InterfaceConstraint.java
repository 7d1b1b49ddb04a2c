package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang.StringUtils;

/**
 * FilterConstraint for Filtering Interface Entry with multiple Interface UUIDs
 *
 */
public class InterfaceConstraint extends FilterConstraint {
    public InterfaceConstraint(String valueStr) {
        // Values are lowercased and each is trimmed, so "A, B" yields "a" and "b";
        // commons-lang split drops empty tokens, so "a,,b" gives two values.
        String [] vals = StringUtils.split(valueStr.trim().toLowerCase(), ",");
        for (String value : vals) {
            this.values.add(value.trim());
        }
    }

    @Override
    public String getName() {
        // Matches the m alias of the referenced node in the virtual router query, so the UUIDs
        // filter on the referenced entity, not the router itself.
        return "m.uuid";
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

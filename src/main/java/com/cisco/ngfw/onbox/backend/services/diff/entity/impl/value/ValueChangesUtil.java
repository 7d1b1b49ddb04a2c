/*
 * Static helpers for the value-diff package: one builds a one-sided ValueUpdate from a JSON value,
 * and the other decides whether a value object counts as a primitive.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

class ValueChangesUtil {

    /**
     * Matching in isPrimitiveValue uses isAssignableFrom against the value's runtime class. So
     * Number admits Integer, Long, BigDecimal and similar, and Enum admits any enum constant.
     */
    private static final ImmutableList<Class> PRIMITIVE_CLASSES = ImmutableList.<Class>builder().add(Number.class).add(String.class).add(Boolean.class).add(Enum.class).add(int.class).add(boolean.class).add(double.class).add(float.class).build();

    private ValueChangesUtil() {
    }

    /**
     * The JSON value goes in the third constructor argument when considerAdditions is true, and in
     * the second otherwise. The other slot is null. For example, (true, "a.b", "5") gives
     * ValueUpdate("a.b", null, "5").
     */
    static ValueUpdate asValueUpdate(boolean considerAdditions, String fieldNameComposed, String valueInJson) {
        ValueUpdate valueUpdate;
        if (considerAdditions) {
            valueUpdate = new ValueUpdate(fieldNameComposed, null, valueInJson);
        } else {
            valueUpdate = new ValueUpdate(fieldNameComposed, valueInJson, null);
        }

        return valueUpdate;
    }

    /**
     * Returns false for null. Otherwise it returns true on the first listed class the value's
     * class is assignable to: an Integer 5 matches Number, while a List matches nothing and
     * returns false.
     */
    static boolean isPrimitiveValue(@Nullable Object value) {
        for (Class<?> primitiveClass : PRIMITIVE_CLASSES) {
            if (value != null && primitiveClass.isAssignableFrom(value.getClass())) {
                return true;
            }
        }
        return false;
    }
}

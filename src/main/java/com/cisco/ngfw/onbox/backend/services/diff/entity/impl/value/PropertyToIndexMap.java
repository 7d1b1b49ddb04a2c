/*
 * Per-field counters that number successive value-object references of the same field.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import java.util.HashMap;
import java.util.Map;

public class PropertyToIndexMap {
    private final Map<String, Integer> propertyToIndices = new HashMap<>();

    public PropertyToIndexMap() {
    }

    public int getCurrentIndexForProperty(String property) {
        if (!propertyToIndices.containsKey(property)) {
            propertyToIndices.put(property, 0);
        }
        return propertyToIndices.get(property);
    }

    /**
     * Precondition: getCurrentIndexForProperty must already have run for this property, because an
     * unseen key returns null and unboxing it throws NullPointerException.
     */
    public void incrementPropIndex(String property) {
        int currentIndex = propertyToIndices.get(property);
        propertyToIndices.put(property, currentIndex + 1);
    }
}

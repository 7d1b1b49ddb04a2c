/*
 * A capability kind holding a fixed list of allowed values.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;

/**
 * The attribute takes one of the listed values.
 */
public class ListAttributeCapability extends AttributeCapability {

    private final List<String> values;

    /**
     * Stores the given list itself, so the caller's later changes show through.
     */
    public ListAttributeCapability(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}

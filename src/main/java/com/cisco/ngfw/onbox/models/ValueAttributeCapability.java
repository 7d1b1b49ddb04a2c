/*
 * Immutable capability holding one string value, fixed by the constructor with no setter.
 */
package com.cisco.ngfw.onbox.models;

/**
 * The attribute takes only this value.
 */
public class ValueAttributeCapability extends AttributeCapability {

    private final String value;

    public ValueAttributeCapability(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

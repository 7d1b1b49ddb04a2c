/*
 * Lets a field overwrite its own value from an AssignableValue.
 */
package com.cisco.smx.eventing.event.fields;

public interface AssignableField {
    abstract void assignValue(AssignableValue value);
}

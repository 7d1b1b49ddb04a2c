/*
 * A named node in a metric hierarchy that records its parent's name. Equality and hashing use only
 * the name and the parent, so nodes that differ in other fields still count as duplicates in sets
 * and maps.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * The type Device metric nodes.
 *
 */

public class DeviceMetricNode extends DeviceMetricBase {

    private String parent;

    @JsonIgnore
    private boolean containsValue = Boolean.FALSE;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public boolean isContainsValue() {
        return containsValue;
    }

    public void setContainsValue(boolean containsValue) {
        this.containsValue = containsValue;
    }

    /**
     * Compares only the name and the parent, with null-safe checks, so containsValue and any other
     * inherited fields are ignored. This stays consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceMetricNode)) return false;
        DeviceMetricNode that = (DeviceMetricNode) o;
        return Objects.equals(getName(), that.getName()) && Objects.equals(getParent(), that.getParent());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getParent());
    }
}

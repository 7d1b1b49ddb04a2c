/*
 * Immutable pair of long bounds, min and max, fixed by the constructor and exposed only through
 * getters.
 */
package com.cisco.ngfw.onbox.models;

/**
 * The attribute takes values from min to max.
 */
public class RangeAttributeCapability extends AttributeCapability {

    private final long min;

    private final long max;

    public RangeAttributeCapability(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }
}

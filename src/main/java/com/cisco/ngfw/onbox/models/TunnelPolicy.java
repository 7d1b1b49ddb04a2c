/*
 * Keeps bookkeeping for the TunnelRule items it contains: a head uuid, a tail uuid and a running
 * count. @JsonIgnore hides all three from JSON. The increment and decrement methods change the
 * count in place and return the new value.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class TunnelPolicy extends ConfigEntity implements ContainerObject<TunnelRule> {
    @JsonIgnore
    private String containedHeadUuid = null;
    @JsonIgnore
    private String containedTailUuid = null;
    /**
     * The count starts at 0, so the first increment returns 1. Increment and decrement unbox the
     * Integer, so if the count has been set to null they throw NullPointerException.
     */
    @JsonIgnore
    private Integer containedCount = 0;

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }

    public Integer incrementContainedCount() {
        this.containedCount++;
        return this.containedCount;
    }

    /**
     * The count has no lower bound here: decrementing 0 returns -1.
     */
    public Integer decrementContainedCount() {
        this.containedCount--;
        return this.containedCount;
    }
}

/*
 * Bookkeeping for the chain of StaticRouteEntry objects that it contains: the UUIDs of the first
 * and last entries and how many there are. None of it appears in JSON. The counters change the
 * stored value in place and return the new value.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NoPendingChangesDiff;
import com.fasterxml.jackson.annotation.JsonIgnore;

@NoPendingChangesDiff
public class StaticRouteEntryContainer
extends ConfigEntity
implements ContainerObject<StaticRouteEntry> {

    /**
     * Both ends are null while the chain is empty.
     */
    @JsonIgnore
    private String containedHeadUuid = null;
    @JsonIgnore
    private String containedTailUuid = null;
    @JsonIgnore
    private Integer containedCount = 0;

    public StaticRouteEntryContainer() {}

    @Override
    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    @Override
    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    @Override
    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    @Override
    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    @Override
    public Integer getContainedCount() {
        return containedCount;
    }

    @Override
    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }

    @Override
    public Integer incrementContainedCount() {
        // setContainedCount(null) followed by this call throws NullPointerException when the value
        // is unboxed.
        this.containedCount++;
        return this.containedCount;
    }

    @Override
    public Integer decrementContainedCount() {
        // Nothing bounds the count here. A decrement at 0 yields -1, so callers must pair it with
        // a matching increment.
        this.containedCount--;
        return this.containedCount;
    }
}

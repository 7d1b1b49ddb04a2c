/*
 * Parent of ObjectNatRule entries that keeps three JSON-hidden values for tracking its contained
 * rules: the head uuid, the tail uuid and a count. The class itself never links the count to the
 * two uuids.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ObjectNatRuleContainer extends ConfigEntity implements ContainerObject<ObjectNatRule> {
    private static final long serialVersionUID = 1L;

    //internally used by dbmanager to track the created in the db, not supposed to be propagated to the user
    @JsonIgnore
    private String containedHeadUuid = null;
    
    @JsonIgnore
    private String containedTailUuid = null;
    
    /**
     * Starts at 0 and changes only through the setter or the increment and decrement methods
     * below.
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
    
    /**
     * Pre-increment returns the new value, so a count of 0 becomes 1 and 1 is returned; unboxing
     * throws NullPointerException if the count was set to null.
     */
    public Integer incrementContainedCount() {
        return ++containedCount;
    }
    
    /**
     * Has no lower bound, so a count of 0 becomes -1 and -1 is returned.
     */
    public Integer decrementContainedCount() {
        return --containedCount;
    }
}

/*
 * Three optional Integer bounds for a session. They are null after the no-arg constructor and are
 * set through the three-argument constructor or the setters.
 */
package com.cisco.ngfw.onbox.models;

public class TSAgentSession extends NestedEntity {
    private Integer patRangeStart;
    private Integer userPatStart;
    private Integer userPatEnd;

    public TSAgentSession () {}

    /**
     * Arguments map in order to patRangeStart, userPatStart and userPatEnd. No ordering between
     * start and end is checked.
     */
    public TSAgentSession (Integer startPatRange, Integer startUserPat, Integer endUserPatEnd) {
        this.patRangeStart = startPatRange;
        this.userPatStart = startUserPat;
        this.userPatEnd = endUserPatEnd;
    }

    public Integer getPatRangeStart() {
        return patRangeStart;
    }

    public void setPatRangeStart(Integer patRangeStart) {
        this.patRangeStart = patRangeStart;
    }

    public Integer getUserPatStart() {
        return userPatStart;
    }

    public void setUserPatStart(Integer userPatStart) {
        this.userPatStart = userPatStart;
    }

    public Integer getUserPatEnd() {
        return userPatEnd;
    }

    public void setUserPatEnd(Integer userPatEnd) {
        this.userPatEnd = userPatEnd;
    }

}

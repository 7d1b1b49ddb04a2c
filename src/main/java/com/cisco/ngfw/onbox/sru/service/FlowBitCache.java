/*
 * One flowbit reference queued during rule import, keyed by the gid:sid rule name, which
 * processCache later maps to a rule UUID and node id.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;

import java.io.Serializable;

public class FlowBitCache implements Serializable {

    /**
     * rule name built from gid and sid
     */
    private String gidSid;
    /**
     * May be null; processCache then clears the rule's old links without adding one.
     */
    private String flowbitName;
    private FlowBitState state;
    public FlowBitCache() { }

    public String getGidSid() {
        return gidSid;
    }

    public void setGidSid(String gidSid) {
        this.gidSid = gidSid;
    }

    public String getFlowbitName() {
        return flowbitName;
    }

    public void setFlowbitName(String flowbitName) {
        this.flowbitName = flowbitName;
    }

    public FlowBitState getState() {
        return state;
    }

    public void setState(FlowBitState state) {
        this.state = state;
    }
}

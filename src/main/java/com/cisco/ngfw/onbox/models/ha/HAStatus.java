/*
 * Reports this node's HA state as an operational entity: its role, its own state and its peer's
 * state, a config status, a health status, and a reason and timestamp for being disabled.
 * nodeActiveWithStandby combines the two node states into one check, and the other methods are
 * plain accessors.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import javax.validation.constraints.Pattern;

public class HAStatus extends OperationalEntity {

    private HANodeRole nodeRole;

    private HANodeState nodeState;

    private HANodeState peerNodeState;

    private HAConfigStatus configStatus;

    private HAHealthStatus haHealthStatus;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String disabledReason = "";

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String disabledTimestamp;

    public HANodeRole getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(HANodeRole nodeRole) {
        this.nodeRole = nodeRole;
    }

    public HANodeState getNodeState() {
        return nodeState;
    }

    public void setNodeState(HANodeState nodeState) {
        this.nodeState = nodeState;
    }

    public HANodeState getPeerNodeState() {
        return peerNodeState;
    }

    public void setPeerNodeState(HANodeState peerNodeState) {
        this.peerNodeState = peerNodeState;
    }

    /**
     * Utility method to return boolean state of Node state related expressions
     * @return true if this node is active and its peer is standby
     */
    public boolean nodeActiveWithStandby() {
        // Calling equals on the constants keeps a null nodeState or peerNodeState from throwing;
        // if either is null, the result is simply false.
        return HANodeState.HA_ACTIVE_NODE.equals(nodeState) && HANodeState.HA_STANDBY_NODE.equals(peerNodeState);
    }

    public HAConfigStatus getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(HAConfigStatus configStatus) {
        this.configStatus = configStatus;
    }

    public HAHealthStatus getHaHealthStatus() {
        return haHealthStatus;
    }

    public void setHaHealthStatus(HAHealthStatus haHealthStatus) {
        this.haHealthStatus = haHealthStatus;
    }

    /**
     * @return the disabledReason
     */
    public String getDisabledReason() {
        return disabledReason;
    }

    /**
     * @param haDisabledReason the disabledReason to set
     */
    public void setDisabledReason(String haDisabledReason) {
        // The setters do not apply the annotation checks, so a semicolon or HTML passes through
        // here and is caught only when a validator runs on this object.
        this.disabledReason = haDisabledReason;
    }

    /**
     * @return the disabledTimestamp
     */
    public String getDisabledTimestamp() {
        return disabledTimestamp;
    }

    /**
     * @param failureTimestamp the disabledTimestamp to set
     */
    public void setDisabledTimestamp(String failureTimestamp) {
        this.disabledTimestamp = failureTimestamp;
    }

}

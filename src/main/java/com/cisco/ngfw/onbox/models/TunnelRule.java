/*
 * A rule that adds a bidirectional flag, false by default, and a rule position that is held only
 * in memory.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.neo4j.ogm.annotation.Transient;

public class TunnelRule extends AccessControlRuleBase {
    private boolean bidirectional = false;
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    @Override
    public int getRulePosition() {
        return rulePosition;
    }

    @Override
    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }
}

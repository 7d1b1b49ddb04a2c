/*
 * Per-rule deployment record kept as a nested entity inside a policy's deploy info. It holds the
 * rule's position, numeric id, UUID, logging mode, remark-line count and per-ACL-line checksums.
 * The checksum array is copied on every get and set, so callers never share the stored array, and
 * copyAttrs overwrites every field declared here from another record.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Arrays;

public class AccessControlRuleDeployInfo extends NestedEntity {
    /**
     * Sort key for AccessControlPolicyDeployInfoBase.getRuleDeployInfoEntries, which puts smaller
     * values first.
     */
    private long order;
    private long ruleId;
    protected AccessControlRuleBase.EventLogAction eventLogAction;
    private String ruleUuid;
    private int numRemarkLines;
    private String[] aclLineChecksums;

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }
    
    public AccessControlRuleBase.EventLogAction getEventLogAction() {
        return eventLogAction;
    }

    public void setEventLogAction(AccessControlRuleBase.EventLogAction eventLogAction) {
        this.eventLogAction = eventLogAction;
    }

    public String getRuleUuid() {
        return ruleUuid;
    }

    public void setRuleUuid(String ruleUuid) {
        this.ruleUuid = ruleUuid;
    }

    public int getNumRemarkLines() {
        return numRemarkLines;
    }

    public void setNumRemarkLines(int numRemarkLines) {
        this.numRemarkLines = numRemarkLines;
    }

    /**
     * Hands back a fresh copy, so changing the returned array leaves this record untouched. A null
     * array stays null.
     */
    public String[] getAclLineChecksums() {
        if (aclLineChecksums != null) {
            return aclLineChecksums.clone();
        }
        return null;
    }

    public void setAclLineChecksums(String[] aclLineChecksums) {
        // Clones the input, so later changes to the caller's array do not reach this record.
        this.aclLineChecksums = (aclLineChecksums != null) ? aclLineChecksums.clone() : null;
    }

    /**
     * Overwrites all six fields declared in this class from fromObj. fromObj must not be null,
     * since its fields are read directly.
     */
    public void copyAttrs(AccessControlRuleDeployInfo fromObj) {
        // Cleared first so that a null or zero-length source array both end up as null here. For
        // example, a source with length 0 yields null, not an empty array.
        aclLineChecksums = null;
        if (null != fromObj.aclLineChecksums && fromObj.aclLineChecksums.length > 0) {
            // Takes its own copy so the two records never share one checksum array.
            aclLineChecksums = Arrays.copyOf(fromObj.aclLineChecksums, fromObj.aclLineChecksums.length);
        }
        
        ruleId = fromObj.ruleId;
        ruleUuid = fromObj.ruleUuid;
        numRemarkLines = fromObj.numRemarkLines;
        eventLogAction = fromObj.eventLogAction;
        order = fromObj.order;
    }
}

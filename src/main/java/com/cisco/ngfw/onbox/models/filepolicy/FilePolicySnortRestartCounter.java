/*
 * Only stores the two totals; nothing in this class computes, fills or compares them, and both
 * start empty, so a fresh counter reads as no rules and no policies.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NonUserData;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts, over the file policies in use, the file rules whose deployment restarts Snort and the
 * policies that inspect archives; comparing the committed and the deployed counter tells whether a
 * deployment interrupts traffic.
 */
public class FilePolicySnortRestartCounter extends ConfigEntity implements NonUserData {

    /**
     * Starts at 0 rather than null, so a counter that was never filled reads as zero rules; the
     * setter still accepts null.
     */
    private Integer snortRestartCapableFileRuleCount = 0;

    /**
     * A set of uuids, so naming the same policy twice does not change its size: adding "a", "b",
     * "a" gives size 2.
     */
    private Set<String> inspectEnabledFilePoliciesUuidSet = new HashSet<>();

    public Integer getSnortRestartCapableFileRuleCount() {
        return snortRestartCapableFileRuleCount;
    }

    public void setSnortRestartCapableFileRuleCount(Integer snortRestartCapableFileRuleCount) {
        this.snortRestartCapableFileRuleCount = snortRestartCapableFileRuleCount;
    }

    public Set<String> getInspectEnabledFilePoliciesUuidSet() {
        return inspectEnabledFilePoliciesUuidSet;
    }

    public void setInspectEnabledFilePoliciesUuidSet(Set<String> inspectEnabledFilePoliciesUuidSet) {
        this.inspectEnabledFilePoliciesUuidSet = inspectEnabledFilePoliciesUuidSet;
    }
}

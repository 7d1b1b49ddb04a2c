package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * This job has a fixed display name; its runs are recorded as JobHistoryHaBreakCleanup.
 */
public class HaBreakCleanupImmediate extends JobExecutionImmediate<JobHistoryHaBreakCleanup>
{
    /**
     * The deployment transaction whose database the cleanup reads.
     */
    @JsonIgnore
    private Long transactionId;

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getJobName() {
        return "HA break cleanup on Standby node.";
    }

    @Override
    public Class<JobHistoryHaBreakCleanup> getJobHistoryEntityClass() {
        return JobHistoryHaBreakCleanup.class;
    }
}

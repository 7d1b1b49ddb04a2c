package com.cisco.ngfw.onbox.models;

/**
 * This job has a fixed display name and no fields of its own; its runs are recorded as
 * JobHistoryHaBreakCleanup.
 */
public class HaBreakCleanupImmediate extends JobExecutionImmediate<JobHistoryHaBreakCleanup>
{
    @Override
    public String getJobName() {
        return "HA break cleanup on Standby node.";
    }

    @Override
    public Class<JobHistoryHaBreakCleanup> getJobHistoryEntityClass() {
        return JobHistoryHaBreakCleanup.class;
    }
}

package com.cisco.ngfw.onbox.models;

/**
 * This job has only a fixed display name and no fields of its own.
 */
public class HaBreakCleanupImmediate extends JobExecutionImmediate
{
    @Override
    public String getJobName() {
        return "HA break cleanup on Standby node.";
    }
}

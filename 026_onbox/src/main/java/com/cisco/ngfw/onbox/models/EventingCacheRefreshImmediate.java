package com.cisco.ngfw.onbox.models;

/**
 * This job has only a fixed display name and no fields of its own.
 */
public class  EventingCacheRefreshImmediate extends JobExecutionImmediate {
    @Override
    public String getJobName() {
        return "Refresh object cache for events";
    }
}

package com.cisco.ngfw.onbox.models;

/**
 * This job has a fixed display name and no fields of its own; its runs are recorded as
 * JobHistoryEventingCacheRefresh.
 */
public class  EventingCacheRefreshImmediate extends JobExecutionImmediate<JobHistoryEventingCacheRefresh> {
    @Override
    public String getJobName() {
        return "Refresh object cache for events";
    }

    @Override
    public Class<JobHistoryEventingCacheRefresh> getJobHistoryEntityClass() {
        return JobHistoryEventingCacheRefresh.class;
    }
}

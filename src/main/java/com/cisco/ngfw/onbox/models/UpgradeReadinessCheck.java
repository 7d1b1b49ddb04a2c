package com.cisco.ngfw.onbox.models;

/**
 * This is the model of an Upgrade Readiness Check job.
 *
 */
public class UpgradeReadinessCheck extends JobExecutionImmediate<JobHistoryUpgradeReadiness>{

    /**
     * {@inheritDoc}
     */
    public String getJobName() {
        // The name shown for this job; job history entries are stored as
        // JobHistoryUpgradeReadiness.
        return "Upgrade Readiness";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Class getJobHistoryEntityClass() { return JobHistoryUpgradeReadiness.class; }
}

/*
 * High-availability resume job with a fixed name, recording its runs as JobHistoryHaResume
 * entries.
 */
package com.cisco.ngfw.onbox.models;

/**
 * JobExecution for Ha resume operation
 *
 */

public class HaResumeImmediate extends JobExecutionImmediate<JobHistoryHaResume> {

    public HaResumeImmediate() {
        super();
    }

    @Override
    public String getJobName() {
        return "HA Resume";
    }

    @Override
    public Class getJobHistoryEntityClass() {
        return JobHistoryHaResume.class;
    }
}

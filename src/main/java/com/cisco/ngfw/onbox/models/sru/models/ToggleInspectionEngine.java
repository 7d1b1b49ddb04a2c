/*
 * Immediate job request that toggles the inspection engine, carrying two flags that default to
 * false and a job name, and naming JobHistoryToggleInspectionEngine as the history type for its
 * runs.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Job for toggling inspection engine.
 *
 */
public class ToggleInspectionEngine extends JobExecutionImmediate<JobHistoryToggleInspectionEngine> {
    private boolean bypassPendingChangeValidation = false;
    private boolean sruUpdate = false;

    /**
     * Excluded from Jackson, so the name is neither read from nor written to JSON; the default
     * ends in a space.
     */
    @JsonIgnore
    private String jobName = "Snort Version Change ";

    public String getJobName() {
        return jobName;
    }

    /**
     * Returns the same class the superclass takes as its type argument.
     */
    public Class getJobHistoryEntityClass() {
        return JobHistoryToggleInspectionEngine.class;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean getSruUpdate() {
        return sruUpdate;
    }

    public void setSruUpdate(boolean sruUpdate) {
        this.sruUpdate = sruUpdate;
    }

    public boolean getBypassPendingChangeValidation() {
        return bypassPendingChangeValidation;
    }

    public void setBypassPendingChangeValidation(boolean bypassValidation) {
        this.bypassPendingChangeValidation = bypassValidation;
    }
}

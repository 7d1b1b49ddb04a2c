/*
 * A job request carrying a job name, the component names and a delta flag, plus the
 * BootstrapJobHistory class its runs are recorded in.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A job that runs the named bootstrap components in order, after an install or, as a delta
 * operation, after an upgrade.
 */
public class BootstrapImmediate extends JobExecutionImmediate<BootstrapJobHistory> {

    private String jobName;

    /**
     * Starts empty, so a job without components has none to run; the setter keeps the caller's
     * list as given.
     */
    private List<String> components = new ArrayList<>();

    /**
     * False unless set.
     */
    private boolean deltaOperation;

    @Override
    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public List<String> getComponents() {
        return components;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    public boolean isDeltaOperation() {
        return deltaOperation;
    }

    public void setDeltaOperation(boolean deltaOperation) {
        this.deltaOperation = deltaOperation;
    }

    @Override
    public Class<BootstrapJobHistory> getJobHistoryEntityClass() {
        return BootstrapJobHistory.class;
    }
}

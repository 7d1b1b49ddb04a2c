/*
 * Nested entity recording one step of a bootstrap job: a task description, its elapsed time in
 * milliseconds and a job history status.
 */
package com.cisco.ngfw.onbox.models;

public class BootstrapEvent extends NestedEntity {

    private String taskDescription;
    private long elapsedTimeInMillis;
    /**
     * Left null by both constructors until setStatus is called.
     */
    private JobHistoryEntity.JobHistoryStatus status;

    public BootstrapEvent() {
    }

    /**
     * The order is stored through the inherited setOrderIndex rather than in a field of this
     * class.
     */
    public BootstrapEvent(int order, String taskDescription, long elapsedTimeInMillis) {
        this.taskDescription = taskDescription;
        this.elapsedTimeInMillis = elapsedTimeInMillis;
        setOrderIndex(order);
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    public void setElapsedTimeInMillis(long elapsedTimeInMillis) {
        this.elapsedTimeInMillis = elapsedTimeInMillis;
    }

    public JobHistoryEntity.JobHistoryStatus getStatus() {
        return status;
    }

    public void setStatus(JobHistoryEntity.JobHistoryStatus status) {
        this.status = status;
    }
}

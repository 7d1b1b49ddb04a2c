/*
 * Records one deployment status line with an optional task name and task state, a timestamp and a
 * free-form property map. Messages sort by timestamp, then by state rank with an absent state
 * below STARTED, then by their rendered text.
 */
package com.cisco.ngfw.onbox.models;

import java.util.HashMap;
import java.util.Map;

public class DeploymentStatusMessage extends NestedEntity implements Comparable<DeploymentStatusMessage>{
    public DeploymentStatusMessage() {
    }

    public DeploymentStatusMessage(String message, Long timestamp) {
        this(null, message, timestamp, null);
    }
    public DeploymentStatusMessage(String taskName, String message, Long timestamp) {
        this(taskName, message, timestamp, null);
    }

    /**
     * A null timestamp becomes the current time in milliseconds, so these constructors always
     * yield a timestamp; only the no-argument constructor leaves it null.
     */
    public DeploymentStatusMessage(String taskName, String message, Long timestamp,
                                   DeploymentTaskState taskState) {
        this.taskName = taskName;
        if (null == taskName) {
            taskName = "";
        }
        this.message = message;
        this.timestamp = timestamp;
        if (null == timestamp) {
            this.timestamp = System.currentTimeMillis();
        }
        this.taskState = taskState;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public DeploymentTaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(DeploymentTaskState taskState) {
        this.taskState = taskState;
    }

    private String taskName = null;
    private Long timestamp = null;
    private String message = null;
    /**
     * Starts as an empty HashMap; setProperties replaces the reference rather than merging.
     */
    private Map<String, Object> properties = new HashMap<>();
    private DeploymentTaskState taskState = null;

    /**
     * Ranks follow declaration order from 0 for STARTED to 3 for FAILED, and compareTo uses them
     * as the secondary sort key.
     */
    public enum DeploymentTaskState {
        STARTED(0),
        IN_PROGRESS(1),
        FINISHED(2),
        FAILED(3);

        private DeploymentTaskState(int rank) {
            this.rank = rank;
        }

        public Integer getRank() {
            return rank;
        }

        private Integer rank;
    }

    /**
     * Both timestamps must be non-null, since Long.compare unboxes them. With equal timestamps, a
     * message without a state (rank -1) sorts before one in STARTED (rank 0); with equal ranks
     * too, the toString texts decide, which then compare from the task name onward.
     */
    @Override
    public int compareTo(DeploymentStatusMessage o) {
        // compare on timestamp
        int comparison = Long.compare(timestamp, o.timestamp);
        if (comparison != 0) {
            return comparison;   
        } 

        // Get the task states order.
        Integer thisRank = taskState == null ? -1 : taskState.getRank();
        Integer thatRank = o.getTaskState() == null ? -1 : o.getTaskState().getRank();

        // compare the state
        comparison = thisRank.compareTo(thatRank);
        if (comparison != 0) {
            return comparison;
        } 
        // sort the message 
        return toString().compareTo(o.toString());
       
    }

    /**
     * Null parts print as empty, e.g. "1000 --  -- done" for a message without a task name.
     */
    @Override
    public String toString() {
        String taskStr = null == taskName ? "" : taskName;
        String timeStr = null == timestamp ? "" : String.valueOf(timestamp);
        String msgStr = null == message ? "" : message;
        return timeStr + " -- " + taskStr + " -- " + msgStr;
    }
}

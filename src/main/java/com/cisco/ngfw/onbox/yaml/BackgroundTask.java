/*
 * Holds the id and TaskType of one background task; both are set only in the constructor and
 * nothing shown changes them afterwards.
 */
package com.cisco.ngfw.onbox.yaml;

/**
 * A task listed under a !background tag: it runs in the background under its id until a !wait
 * step names that id.
 */
public class BackgroundTask {

    private String taskId;
    private TaskType taskType;

    public BackgroundTask(String taskId, TaskType taskType) {
        this.taskId = taskId;
        this.taskType = taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskType getTaskType() {
        return taskType;
    }
}

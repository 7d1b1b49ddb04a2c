/*
 * Holds the list of task types grouped under a !parallel tag, set once at construction.
 */
package com.cisco.ngfw.onbox.yaml;

import java.util.List;

public class ParallelTask {

    private List<TaskType> taskTypes;

    public ParallelTask(List<TaskType> taskTypes) {
        this.taskTypes = taskTypes;
    }

    public List<TaskType> getTaskTypes() {
        return taskTypes;
    }
}

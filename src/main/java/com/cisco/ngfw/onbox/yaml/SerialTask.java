/*
 * Holds the ordered list of task types grouped under a !serial tag, set once at construction.
 */
package com.cisco.ngfw.onbox.yaml;

import java.util.List;

public class SerialTask {

    private List<TaskType> taskTypes;

    public SerialTask(List<TaskType> taskTypes) {
        this.taskTypes = taskTypes;
    }

    public List<TaskType> getTaskTypes() {
        return taskTypes;
    }
}

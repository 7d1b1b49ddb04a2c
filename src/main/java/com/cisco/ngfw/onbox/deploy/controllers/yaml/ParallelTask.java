/*
 * Holds the TaskType list from a !parallel entry, which YamlDeployments runs together through
 * doInParallel.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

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

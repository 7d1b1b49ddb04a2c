/*
 * Holds the TaskType list from a !serial entry; YamlDeployments gives each loadable class its own
 * doSerially call.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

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

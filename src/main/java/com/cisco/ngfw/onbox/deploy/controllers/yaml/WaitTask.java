/*
 * Holds the background identifiers named by a !wait entry; YamlDeployments waits on each matching
 * future in list order.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

import java.util.List;

public class WaitTask {
    private List<String> taskIdentifiers;

    public WaitTask(List<String> taskIdentifiers) {
        this.taskIdentifiers = taskIdentifiers;
    }

    public List<String> getTaskIdentifiers() {
        return taskIdentifiers;
    }
}

/*
 * Holds the identifiers listed under a !wait tag, as strings, set once at construction.
 */
package com.cisco.ngfw.onbox.yaml;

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

/*
 * Holds a task class name from a !task entry and whether a missing class counts as a violation
 * (failFast) or is skipped; the one-argument constructor leaves failFast false.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

public class TaskType {
    private boolean failFast;
    private String qualifiedName;

    public TaskType(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public TaskType(boolean failFast, String qualifiedName) {
        this.failFast = failFast;
        this.qualifiedName = qualifiedName;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }
}

/*
 * Pairs a task's qualified name with a fail-fast flag, both set once at construction; the
 * single-argument constructor leaves the flag false, matching YAML input that omits failfast.
 */
package com.cisco.ngfw.onbox.yaml;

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

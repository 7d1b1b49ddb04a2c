/*
 * Holds the bootstrap tasks and operations read from YAML and turns lists of task names into one
 * ordered list of component names. Each task carries a phase number and its components; each
 * operation names immediate and scheduled tasks plus a mode that defaults to FULL. An operation
 * resolves its task lists by calling back into the owning config, which looks each task up by
 * name, sorts the tasks by ascending phase and concatenates their component lists in that order.
 * Lookups by name scan the list and return the first match, or null.
 */
package com.cisco.ngfw.onbox.bootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Bootstrap configuration holder, as deserialization target for {@link BootstrapConfigYamlParser}.
 */
public class BootstrapConfig {

    public enum BootstrapMode {
        FULL, DELTA;
    }

    /**
     * A named group of components; its phase decides where those components fall in resolved
     * lists, lower phases first.
     */
    public static class BootstrapTask {
        private String name;
        private int phase;
        private List<String> components;

        public String
        getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public int getPhase() {
            return phase;
        }
        public void setPhase(int phase) {
            this.phase = phase;
        }
        public List<String> getComponents() {
            return components;
        }
        public void setComponents(List<String> components) {
            this.components = components;
        }
    }

    public static class BootstrapOperation {
        private String name;
        /**
         * FULL applies whenever the YAML leaves mode out.
         */
        private BootstrapMode mode = BootstrapMode.FULL;
        private List<String> immediateTasks;
        private List<String> scheduledTasks;

        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public BootstrapMode getMode() {
            return mode;
        }
        public void setMode(BootstrapMode mode) {
            this.mode = mode;
        }
        public List<String> getImmediateTasks() {
            return immediateTasks;
        }
        public void setImmediateTasks(List<String> immediateTasks) {
            this.immediateTasks = immediateTasks;
        }
        public List<String> getScheduledTasks() {
            return scheduledTasks;
        }
        public void setScheduledTasks(List<String> scheduledTasks) {
            this.scheduledTasks = scheduledTasks;
        }
        /**
         * Takes the owning config because task definitions live there, not in the operation.
         */
        public List<String> resolveToImmediateComponents(BootstrapConfig bootstrapConfig) {
            return bootstrapConfig.resolveToComponents(this.immediateTasks);
        }
        public List<String> resolveToScheduledComponents(BootstrapConfig bootstrapConfig) {
            return bootstrapConfig.resolveToComponents(this.scheduledTasks);
        }
    }

    private List<BootstrapTask> tasks;
    private List<BootstrapOperation> operations;

    public List<BootstrapTask> getTasks() {
        return tasks;
    }
    public void setTasks(List<BootstrapTask> tasks) {
        this.tasks = tasks;
    }
    public List<BootstrapOperation> getOperations() {
        return operations;
    }
    public void setOperations(List<BootstrapOperation> operations) {
        this.operations = operations;
    }

    public BootstrapTask
    getTaskByName(String taskName) {
        // An empty name or a missing or empty task list gives null rather than an exception.
        if (StringUtils.isEmpty(taskName) || tasks == null || tasks.isEmpty()) {
            return null;
        }
        for (BootstrapTask t : tasks) {
            if (taskName.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    public BootstrapOperation
        getOperationByName(String operationName) {
        if (StringUtils.isEmpty(operationName) || operations == null || operations.isEmpty()) {
            return null;
        }
        for (BootstrapOperation op : operations) {
            if (operationName.equals(op.getName())) {
                return op;
            }
        }
        return null;
    }

    public List<String>
        findAllSortedComponents() {
        // simply list all
        List<BootstrapTask> allTasks = new ArrayList<>(this.tasks);
        // Sorting works on this copy, so the task order as read from YAML stays as it was.
        return sortAndFindComponents(allTasks);
    }

    /**
     * Each name is mapped to its task before sorting, so the order of the names given does not
     * matter and phases decide; for example names [b, a] with phases 20 and 10 yield a's
     * components first, then b's.
     */
    protected List<String> resolveToComponents(List<String> taskNames) {
        if (taskNames == null || taskNames.isEmpty()) {
            // Null or empty input gives a new empty list, so callers can test isEmpty without a
            // null check.
            return new ArrayList<>(0);
        }
        List<BootstrapTask> bootstrapTasks = new ArrayList<>(taskNames.size());
        for (String name : taskNames) {
            bootstrapTasks.add(getTaskByName(name));
        }
        return sortAndFindComponents(bootstrapTasks);
    }

    protected List<String> sortAndFindComponents(List<BootstrapTask> bootstrapTasks) {
        // Ascending phase order: a phase 10 task sorts before a phase 20 task; Collections.sort is
        // stable, so equal phases keep their input order.
        Collections.sort(bootstrapTasks, new Comparator<BootstrapTask>() {
            @Override
            public int compare(BootstrapTask arg0, BootstrapTask arg1) {
                return arg0.getPhase() - arg1.getPhase();
            }});
        List<String> components = new ArrayList<>();
        for (BootstrapTask t : bootstrapTasks) {
            // A task with no components list adds nothing instead of failing.
            if (t.getComponents() != null) {
                components.addAll(t.getComponents());
            }
        }
        return components;

    }
}

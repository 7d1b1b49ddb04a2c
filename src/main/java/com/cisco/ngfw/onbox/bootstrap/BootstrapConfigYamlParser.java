/*
 * Reads bootstrap configuration YAML into BootstrapConfig through a Jackson mapper backed by a
 * YAML factory, then checks it for consistency. The file and classpath entry points each open a
 * stream and hand it to fromInputStream, which parses, validates and closes it. A missing file or
 * resource throws IllegalArgumentException, a parse failure is logged and yields null, and
 * validation problems are gathered into one message thrown together.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.bootstrap.BootstrapConfig.BootstrapOperation;
import com.cisco.ngfw.onbox.bootstrap.BootstrapConfig.BootstrapTask;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Parses {@link BootstrapConfig} from YAML input.
 */
public class BootstrapConfigYamlParser {

    private static final Logger LOGGER = Logger.getLogger(BootstrapConfigYamlParser.class);

    /**
     * Loads bootstrap-config from yaml file.
     */
    public BootstrapConfig fromFile(File yamlFile) {
        InputStream inputStream = null;
        try {
            // A missing file becomes IllegalArgumentException with the original exception as its
            // cause.
            inputStream = new FileInputStream(yamlFile);
        } catch (FileNotFoundException e) {
            LOGGER.error("Bootstrap-config file is not found: " + yamlFile.getAbsolutePath(), e);
            throw new IllegalArgumentException(e);
        }
        return fromInputStream(inputStream, yamlFile.getAbsolutePath());
    }

    /**
     * Loads bootstrap-config resource with given resource path, e.g. "/xyz/bootstrap_config.yml".
     */
    public BootstrapConfig fromResourcePath(String resourcePath) {
        InputStream inputStream = null;
        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package, and one with a slash from the classpath root.
        inputStream = this.getClass().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            LOGGER.error("Failed to find bootstrap-config resource: " + resourcePath);
            throw new IllegalArgumentException("Failed to find bootstrap-config resource: " + resourcePath);
        }
        return fromInputStream(inputStream, resourcePath);
    }

    /**
     * Loads bootstrap-config from input stream.
     * @param streamDisplay used to display content in case of error
     */
    public BootstrapConfig fromInputStream(InputStream inputStream, String streamDisplay) {
        // A new mapper each call; the YAML factory lets Jackson fill BootstrapConfig through its
        // setters.
        ObjectMapper om = new ObjectMapper(new YAMLFactory());
        BootstrapConfig config = null;
        try {
            // Validation runs only after a successful parse; its IllegalArgumentException is not
            // an IOException, so it leaves this method once the finally block has closed the
            // stream.
            config = om.readValue(inputStream, BootstrapConfig.class);
            validateConfig(config);
        } catch (IOException e) {
            // Read or mapping errors stop here after logging, and the caller receives null.
            LOGGER.error("Failed to parse bootstrap-config: " + streamDisplay, e);
        } finally {
            // Closes the stream in every outcome, including when validation throws.
            try {
                inputStream.close();
            } catch (IOException e) {
                LOGGER.error("Failed to close bootstrap-config resource: " + streamDisplay, e);
            }
        }
        return config;
    }

    /**
     * Checks in one pass for unique task names, unique phases, a component in at most one task,
     * unique operation names, task references that exist, and no task both immediate and scheduled
     * in one operation.
     */
    protected void validateConfig(BootstrapConfig config) {
        Map<String, BootstrapTask> taskMap = new HashMap<>();
        // Unique phases give the phase sort in BootstrapConfig a single order.
        Map<Integer, BootstrapTask> phaseToTaskMap = new HashMap<>();
        Map<String, String> componentToTaskMap = new HashMap<>();
        Map<String, BootstrapOperation> opMap = new HashMap<>();
        StringBuilder errMsg = new StringBuilder();
        // check duplicates
        if (config.getTasks() != null) {
            for (BootstrapTask task : config.getTasks()) {
                LOGGER.debug("Parsing Task: " + task.getName());
                // The first task with a name keeps the map slot; later duplicates only add an
                // error line.
                if (taskMap.containsKey(task.getName())) {
                    errMsg.append("\nDuplicate task name is not allowed: ").append(task.getName());
                } else {
                    taskMap.put(task.getName(), task);
                }
                if (phaseToTaskMap.containsKey(task.getPhase())) {
                    String taskName = task.getName();
                    int taskPhase = task.getPhase();
                    errMsg.append("\nDuplicate task phase is not allowed, task-name is " +
                                  taskName + ", phase is " + taskPhase);
                } else {
                    phaseToTaskMap.put(task.getPhase(), task);
                }
                if (task.getComponents() != null) {
                    for (String component : task.getComponents()) {
                        LOGGER.debug("--> Task " + task.getName() + " contains " + component);
                        // Example: component x listed in tasks A then B is recorded for A and
                        // reported once when B is reached.
                        if (componentToTaskMap.containsKey(component)) {
                            errMsg.append("\nComponent cannot be included in multiple tasks: ").append(component);
                        } else {
                            componentToTaskMap.put(component, task.getName());
                        }
                    }
                }
            }
        }
        if (config.getOperations() != null) {
            for (BootstrapOperation operation : config.getOperations()) {
                if (opMap.containsKey(operation.getName())) {
                    errMsg.append("\nDuplicate operation name is not allowed: ").append(operation.getName());
                } else {
                    opMap.put(operation.getName(), operation);
                }
                // This operation's immediate names are gathered first so each scheduled name can
                // be checked against them.
                Set<String> immTasks = new HashSet<>();
                if (operation.getImmediateTasks() != null) {
                     for (String t : operation.getImmediateTasks()) {
                         immTasks.add(t);
                         if (!taskMap.containsKey(t)) {
                             errMsg.append("\nInvalid immediate task name reference: ").append(t);
                         }
                     }
                }
                if (operation.getScheduledTasks() != null) {
                    for (String t : operation.getScheduledTasks()) {
                        if (!taskMap.containsKey(t)) {
                            errMsg.append("\nInvalid scheduled task name reference: ").append(t);
                        }
                        // Example: immediate [t1] and scheduled [t1, t2] report t1 as overlapping.
                        if (immTasks.contains(t)) {
                            errMsg.append("\nOperation '").append(operation.getName())
                                .append("' has overlapping immediate/scheduled task: ").append(t);
                        }
                    }
                }
            }
        }
        // throw exception
        if (errMsg.length() > 0) {
            // Every problem found is reported together, one per line, so a single run shows them
            // all.
            LOGGER.error("Invalid BootstrapConfig YAML file: " + errMsg.toString());
            throw new IllegalArgumentException(errMsg.toString());
        }
    }

}

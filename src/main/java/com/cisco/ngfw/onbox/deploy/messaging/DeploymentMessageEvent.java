/*
 * Carries one deployment task's progress message to whoever renders it. Every field except
 * taskState and the contents of properties is fixed by the constructor. The status id ties the
 * event to one deployment.
 */
package com.cisco.ngfw.onbox.deploy.messaging;

import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * A progress message of one deployment task, for the DeploymentStatus of the given id: the
 * message template with its variables, the task name, the time and the task state.
 */
public class DeploymentMessageEvent {

    private final Long statusId;
    private final String messageTemplate;
    private final String taskName;
    private final Long timestamp;
    /**
     * Varargs: with no variables passed this is an empty array, not null, and an array passed
     * explicitly is kept as that same object, not copied.
     */
    private final String[] expressionVariables;
    /**
     * Created empty for each event; the reference is final but the map stays mutable, so extra
     * values can be attached after construction.
     */
    private final Map<String, Object> properties = new HashMap<>();
    /**
     * The only field not set by the constructor; it stays null until setTaskState is called.
     */
    private DeploymentStatusMessage.DeploymentTaskState taskState;

    public DeploymentMessageEvent(Long statusId, String messageTemplate, String taskName, Long timestamp,
            String... expressionVariables) {
        this.statusId = statusId;
        this.messageTemplate = messageTemplate;
        this.taskName = taskName;
        this.timestamp = timestamp;
        this.expressionVariables = expressionVariables;
    }

    public Long getStatusId() {
        return statusId;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public String getTaskName() {
        return taskName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String[] getExpressionVariables() {
        return expressionVariables;
    }

    /**
     * Returns the live map, so entries a caller puts in become part of this event.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public DeploymentStatusMessage.DeploymentTaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(DeploymentStatusMessage.DeploymentTaskState taskState) {
        this.taskState = taskState;
    }
}

/*
 * Maps each message kind the web application accepts from the config dispatcher to the name it
 * arrives under. Handlers are told which kind they receive.
 */
package com.cisco.ngfw.onbox.utils.cd;

/**
 * Messages that the config dispatcher sends to the web application, by the message name it sends
 * them under.
 */
public enum ConfigDispatcherMessages {

    /**
     * Final status of a deployment, the answer to StartDeployment.
     */
    CD_CMD_DEPLOYMENT_STATUS("DeploymentStatus"),
    /**
     * Progress of a running deployment (published).
     */
    CD_CMD_DEPLOYMENT_STATUS_UPDATE("DeploymentStatusUpdate"),
    /**
     * Change of the HA state of the node (published).
     */
    NODE_STATUS("NodeStatus");

    /**
     * The name as it appears in dispatcher messages, which differs from the constant's name.
     */
    private final String messageName;

    ConfigDispatcherMessages(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageName() {
        return messageName;
    }
}

/*
 * Declares what a communicator must provide on top of connecting. It sends deployment status and
 * status updates, node state and node status messages, file transfers, initialization status and
 * responses, and it starts deployments. Each send method returns a boolean, while the
 * deployment-starting methods return void.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;

public interface CcmCommunicatorInterface extends CommunicatorInterface {

    boolean sendDeploymentStatus(DeploymentStatus deploymentStatus);

    boolean sendDeploymentStatusUpdate(DeploymentStatusUpdate deploymentStatusUpdate);

    /**
     * Three overloads share this name: one takes a ready ClusteringMessage plus a flag, one takes
     * a node id and state as ints, and one takes no arguments; an implementation must provide all
     * three.
     */
    boolean sendNodeStateEventMessage(ClusteringMessage nsEventMessage, boolean isNodeStatusElapsed);

    boolean isDeploymentOngoing();

    boolean sendNodeStateEventMessage(int currentNodeId, int currentNodeState);

    boolean sendNodeStateEventMessage();

    boolean sendNodeStatusResponseMessage();

    /**
     * Takes the same StartDeployment message as initiateDeployment below; both return void, so
     * neither reports an outcome to the caller through its return value.
     */
    void conditionallyInitiateDeployment(StartDeployment startDeploymentMessage);

    void initiateDeployment(StartDeployment startDeploymentMessage);

    boolean canCDInitiateDeployment();

    void processShowXmlResponse(MessageType deviceRegistrationMessage);

    boolean sendFileTransferMessage(FileTransferMessage fileTransferMessage);

    boolean sendCDInitializationStatusMessage(CDInitializationStatus cdInitializationStatus);

    boolean sendResponseToUM(MessageType responseMessage);

    /**
     * Returns a NodeStatus built from an int response id; that is the type writeHealthEventsToFile
     * accepts, so the result of one can be passed to the other.
     */
    NodeStatus frameNodeStatusBasicInfo(int responseId);

    void writeHealthEventsToFile(NodeStatus nodeStatus);
}

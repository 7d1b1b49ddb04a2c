package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;

/**
 * Contract for exchanging deployment, node-state and file-transfer messages with CCM and UM.
 */
public interface CcmCommunicatorInterface extends CommunicatorInterface {

    /**
     * Sends the deployment status message to UM
     * @param ds - the status message
     * @return true/false
     */
    public boolean sendDeploymentStatus(DeploymentStatus ds);

    /**
     * Sends the deployment status message to UM
     * @param ds - the status message
     * @param deploymentContext the deployment context
     * @return true/false
     */
    public boolean sendDeploymentStatus(DeploymentStatus ds, DeploymentContext deploymentContext);

    /**
     * Specific API to process failure messages of DS and convert it into proper format
     * @param ds - the status message
     * @return true/false
     */
    public boolean sendFailedDeploymentStatus(DeploymentStatus ds);

    /**
     *
     * @param deploymentStatusUpdate an instance of DeploymentStatusUpdate
     * @return true/false
     */
    public boolean sendDeploymentStatusUpdate(DeploymentStatusUpdate deploymentStatusUpdate);

    /**
     *
     * @param nodeStateEventCcmClusterMessage a NodeStateEvent message
     * @param updateLastRequest a flag to indicate if lastRequest count should
     * be updated (Should be true only for self generated events).
     * @return true/false
     */
    public boolean sendNodeStateEventMessage(ClusteringMessage nodeStateEventCcmClusterMessage, boolean updateLastRequest);

    /**
     *
     * @return true if deployment is on going
     */
    public boolean isDeploymentOngoing();

    /**
     * Used to send NodeStateEvent message to CCM in order to update status
     * @param nodeState
     *            Status message of the device
     *
     * @param forceSend
     *            Flag to force CD to send the NodeStatus to CCM
     *
     * @return true if the message was sent, otherwise false
     */
    public boolean sendNodeStateEventMessage(int nodeState, int forceSend);

    /**
     * Used to send NodeStateEvent message to CCM in order to update status
     */
    public boolean sendNodeStateEventMessage();

    /**
     * Send NodeStateEvent in response of NodeHealthStatusRequest
     */
    public boolean sendNodeStatusResponseMessage();

    /**
     * Starts a deployment from the given StartDeployment only when the implementation's conditions
     * allow it, unlike initiateDeployment, which starts unconditionally.
     */
    public void conditionallyInitiateDeployment(StartDeployment startDepl);

    /**
     * Initiate deployment for the given StartDeployment message from CCM
     * @param msg
     */
    public void initiateDeployment(StartDeployment msg);

    /**
     * Return true if there is no deployment going on
     */
    public boolean canCDInitiateDeployment();

    /**
     * Process a show XML request
     * @param event is the type of request
     */
    void processShowXmlResponse(MessageType event);

    /**
     * Used to send FileTransferMessage to CCM in order to update status
     * @param ftMsg File transfer status
     */
    boolean sendFileTransferMessage(FileTransferMessage ftMsg);

    /**
     * Used to send CD initialization status message to CCM
     */
    boolean sendCDInitializationStatusMessage(CDInitializationStatus cdInitStatusMsg);

    /**
     * Returns whether the message was sent to UM.
     */
    boolean sendResponseToUM(MessageType msg);

    /**
     * Used to frame the NodeStatus basic info
     * @return NodeStatus basic info
     */
    public NodeStatus frameNodeStatusBasicInfo(int lastRequestID);

    /**
     * Persists the health events carried in the given NodeStatus.
     */
    void writeHealthEventsToFile(NodeStatus nodeStatus);

    /**
     * Provides an instance of the CCM Message Router in use by the CCM Communicator
     */
    public MessageRouter getMsgRouter();

    /**
     * Rejects a StartDeployment from UM instead of running it, passing the given reason along.
     */
    public void rejectStartDeploymentMessageFromUM(StartDeployment startDeployment, String rejectReason);
}

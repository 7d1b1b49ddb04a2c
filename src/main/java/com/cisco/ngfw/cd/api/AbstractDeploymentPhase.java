/*
 * Supplies the shared lifecycle and event handling for deployment phases that run against a
 * DeploymentContext. preProcess stores the context, resolves the phase's display name, clears the
 * HA abort flag and registers the phase with the FTD event processor, and postProcess unregisters
 * it and records the phase as executed, so the two calls bracket every phase run. While
 * registered, incoming events are routed here: failure responses and node apply statuses update
 * the deployment status, and an HA abort marks the deployment failed. On an HA active or cluster
 * master node, an abort can also release the cluster hold and send end-config-sequence to Lina.
 * Every handler reads the deploymentContext field that preProcess set.
 */
package com.cisco.ngfw.cd.api;

import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messages.AbortHaDeployment;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.io.IOException;
import java.util.Date;

/**
 * Holds common code that all deployment phase plugins use. Any common functionality can be added here to avoid code
 * duplication.
 */
public abstract class AbstractDeploymentPhase implements Phase<DeploymentContext> {
    /**
     * Set by preProcess and read by every handler, so no event method may run before preProcess.
     */
    protected DeploymentContext deploymentContext;
    /**
     * Looked up by this class's fully qualified name, so it is null when the workflow helper has
     * no entry for the subclass.
     */
    protected String currentPhaseName;

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    public void setDeploymentContext(DeploymentContext deploymentContext) {
        this.deploymentContext = deploymentContext;
    }

    public String getCurrentPhaseName() {
        return currentPhaseName;
    }

    public void setCurrentPhaseName(String currentPhaseName) {
        this.currentPhaseName = currentPhaseName;
    }

    @Override
    public void preProcess(DeploymentContext context) {
        deploymentContext = context;
        // The map key is the runtime subclass name, so each concrete phase needs its own entry in
        // the phase map.
        currentPhaseName = RegistryUtil.getInstance().getWorkflowHelper()
                .getPhaseClassToNameMap().get(this.getClass().getName());

        // Reset haAbortStatus boolean to false for every phase execution
        DeploymentHelper.resetHAAbortStatus();

        // Registration comes last, after the context and name are set, so an event that arrives
        // straight away already sees a ready phase.
        FTDEventProcessor.getInstance().register(this);
    }

    @Override
    public void postProcess() {
        // Unregistering first stops further events from reaching a phase that is ending, before it
        // is added to the executed list.
        FTDEventProcessor.getInstance().unregister(this);
        deploymentContext.addPhaseToExecutedList(currentPhaseName);
    }

    @Override
    public void updateDeploymentStatusMsgOnFTDEvent(MessageType msg) {
        // Only the HA active or cluster master node reports these responses; every other mode
        // ignores the message.
        if (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE
                || deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {

            switch (msg.getName()) {
                case "Cluster-App-UnArchive-Response":
                    logger.info("updating deployment for unarchive response");
                    DeploymentHelper.updateDeploymentStatusMsgOnUnarchiveResponse(msg, deploymentContext);
                    break;

                case "Cluster-App-Conf-Apply-Response":
                    DeploymentHelper.updateDeploymentStatusMsgOnAppConfFailure(msg, deploymentContext);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * When we receive Cluster-Hold request abort/timeout event, update deployment status msg
     */
    private void updateDeploymentStatusOnAbortHaDeployment(DeploymentContext cachedDeploymentContext,
            MessageType originalEvent) {
        // The status message is changed in place on the cached context, so the appended lines go
        // into the status object that the context holds.
        DeploymentStatus deploymentStatus = cachedDeploymentContext.getDeploymentStatusMsg();
        switch (originalEvent.getName()) {
            case "Cluster-Hold-Request-Abort":
                deploymentStatus.appendLog(
                        ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT.getErrorMessage());
                break;

            case "Cluster-Hold-Request-Timeout":
                deploymentStatus.appendLog(
                        ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage());
                break;

            case "Cluster-Node-State-Event":
                ClusteringMessage nodeStatusMsg = DeploymentHelper.parseclusteringMessage(originalEvent);
                StringBuilder logMsg = new StringBuilder("Failover state change.\n");
                HaState haState = StateStore.getStateStoreInstance().loadHaState();
                if (DeploymentHelper.isMessageForMe(nodeStatusMsg)) {
                    logMsg.append(DeploymentHelper.getNodeStateFromState(nodeStatusMsg.getState()) + " event received for "
                            + haState.getNodeRole() + " device.\n");
                } else {
                    // The event concerns the peer, so its role is the opposite of this node's: a
                    // SECONDARY node reports PRIMARY, and any other role reports SECONDARY.
                    String otherNodeRole = haState
                            .getNodeRole() == HaState.HA_NODE_ROLE.SECONDARY ? HaState.HA_NODE_ROLE.PRIMARY.toString()
                                    : HaState.HA_NODE_ROLE.SECONDARY.toString();
                    logMsg.append(DeploymentHelper.getNodeStateFromState(nodeStatusMsg.getState()) + " event received for "
                            + otherNodeRole + " device.\n");
                }
                logMsg.append("Reason for failover : " + nodeStatusMsg.getEventReason() + "\n");
                deploymentStatus.appendLog(logMsg.toString());
                break;
        }

        // Runs after the switch for every event name, including names no case matches, so each
        // abort always asks for a redeployment.
        deploymentStatus.appendLog("Current Deployment is Skipped/Incomplete. Please Re-Initiate Deployment.");
        deploymentStatus.appendErrorString("mandatory_redeployment");

    }

    @Override
    public void handleAbortHaDeployment(MessageType abortMsg) {
        // The cached reference keeps every abort step working on the same context object.
        DeploymentContext cachedDeploymentContext = deploymentContext;
        cachedDeploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());

        // Record the Lina event failure for this deployment
        cachedDeploymentContext.setLinaEventFailure(true);

        // For HA/cluster active nodes, update the deployment status message with the abort reason
        updateDeploymentStatusMsgWithFailure(cachedDeploymentContext, abortMsg);

        // Log that this transaction was aborted for this phase
        logger.error(
                "DeploymentHistory :" + "Aborting deployment with transactionId : " + deploymentContext.getTransactionId());

        // Any phase post abort operation
        handleAbortHaDeploymentInPhase(abortMsg);

        // The cast in the second clause is reached only when the message is an AbortHaDeployment,
        // because the instanceof check comes first.
        if (cachedDeploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS
                || (abortMsg instanceof AbortHaDeployment && "NGFW_MANAGER_RESTARTED_DURING_LINA_SYNC"
                        .equals(((AbortHaDeployment) abortMsg).getAbortReason()))) {

            // Send AppSyncDone to lina if ngfw manager restart happens during lina-app-sync.
            sendAppSyncDoneOnAbort(cachedDeploymentContext);

            // Release LINA hold and send end-config-sequence to lina
            releaseClusterHoldAndSendEndConfigSeq(cachedDeploymentContext);
        }
    }

    /**
     * Send AppSyncDone to lina with failure, for app-sync-process on an HA active or cluster master node
     *
     * @param cachedDeploymentContext
     */
    private void sendAppSyncDoneOnAbort(DeploymentContext cachedDeploymentContext) {
        EnumeratedDeploymentModes dMode = cachedDeploymentContext.getDeploymentMode();
        EnumeratedDeploymentTypes dType = cachedDeploymentContext.getDeploymentType();

        // With the condition in handleAbortHaDeployment, this runs only for an app-sync abort
        // caused by an NGFW manager restart during Lina sync; for any other deployment type it
        // does nothing.
        if (dType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS && (dMode == EnumeratedDeploymentModes.HA_ACTIVE
                || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER)) {
            logger.error("Sending AppSyncDone to lina due ngfwManager restart on standby");
            DeploymentHelper.sendAppSyncDoneWithFailure(cachedDeploymentContext,
                    cachedDeploymentContext.get("FAILURE_REASON").toString());
        }
    }

    private void updateDeploymentStatusMsgWithFailure(DeploymentContext cachedDeploymentContext,
            MessageType abortMsg) {
        EnumeratedDeploymentModes dMode = cachedDeploymentContext.getDeploymentMode();
        EnumeratedDeploymentTypes dType = cachedDeploymentContext.getDeploymentType();
        // App-sync deployments are left out here, and the message is cast to AbortHaDeployment to
        // get the original Lina event that triggered the abort.
        if ((dMode == EnumeratedDeploymentModes.HA_ACTIVE || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER)
                && dType != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentStatus deploymentStatus = cachedDeploymentContext.getDeploymentStatusMsg();
            deploymentStatus.setTimestamp(System.currentTimeMillis());
            updateDeploymentStatusOnAbortHaDeployment(cachedDeploymentContext,
                    ((AbortHaDeployment) abortMsg).getOriginalLinaEvent());
        }
    }

    private void releaseClusterHoldAndSendEndConfigSeq(DeploymentContext cachedDeploymentContext) {
        EnumeratedDeploymentModes dMode = cachedDeploymentContext.getDeploymentMode();
        EnumeratedDeploymentTypes dType = cachedDeploymentContext.getDeploymentType();
        // The hold is released before end-config-sequence is sent; other modes do neither.
        if (dMode == EnumeratedDeploymentModes.HA_ACTIVE || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
            // release hold first
            DeploymentHelper.releaseClusterHold(cachedDeploymentContext);

            // Once cluster hold is released, send out an end config sequence command to Lina
            if (dType != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                // The handler is looked up through the message type enum and cast to its concrete
                // class so that the command can be sent directly.
                EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND
                        .getCdMessageHandler();
                try {
                    // Any exception is logged and not rethrown, so a failed send does not stop the
                    // rest of the abort handling.
                    endConfigSeqMsgHandler.sendCommandAndGetResponse(cachedDeploymentContext, null);
                } catch (Exception e) {
                    logger.error("Error while sending end-config-sequence request", e);
                }
            }
        }

    }

    @Override
    public void handleInfoEvent(MessageType msg) {
        // Only Cluster-App-Conf-Apply-Status is acted on; any other info event is just logged.
        switch (msg.getName()) {
            case "Cluster-App-Conf-Apply-Status":
                processClusterAppConfApplyStatus(msg);
                break;

            default:
                logger.info(String.format("Ignoring info event  %s", msg));
                break;
        }
    }

    private void processClusterAppConfApplyStatus(MessageType msg) {
        logger.info("Handling Cluster App Conf Apply Status : " + msg);
        EnumeratedDeploymentTypes deploymentType = deploymentContext.getDeploymentType();
        EnumeratedDeploymentModes deploymentMode = deploymentContext.getDeploymentMode();

        ClusterAppConfApplyStatus clusterAppConfigApplyStatus;

        try {
            // A body that cannot be parsed ends the handling with only a log entry, and no status
            // is sent.
            clusterAppConfigApplyStatus = ClusterAppConfApplyStatus.fromJson(msg.getContent());
        } catch (IOException e) {
            logger.error("Error while generating AppConfApplyStatus from json", e);
            return;
        }

        logger.info("Got the Cluster App Config Apply Status from the Standby/Slave Node "
                + clusterAppConfigApplyStatus.getNodeId() + "_"
                + clusterAppConfigApplyStatus.getAppConfApplyStatus().trim());

        // Only the node that leads the deployment forwards peer apply statuses; other modes just
        // log them.
        if (deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER
                || deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE) {

            // Build a separate deployment status carrying this node's apply status
            DeploymentStatus newStatus = new DeploymentStatus();
            newStatus.setTransactionId(deploymentContext.getTransactionId());
            newStatus.setTimestamp(new Date().getTime());
            newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
            // The phase field carries the node id and the apply status; for example, node 2 with
            // status APPLIED gives the phase "2_APPLIED".
            newStatus.setPhase(clusterAppConfigApplyStatus.getNodeId() + "_"
                    + clusterAppConfigApplyStatus.getAppConfApplyStatus());

            // Normal deployments send this status to CCM, while app-sync runs pass it to the
            // router's timeout processing.
            if (deploymentType != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                DeploymentHelper.getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus, deploymentContext);
            } else {
                DeploymentHelper.getMsgRouter().processTimeouts(newStatus, deploymentContext);
            }
        }
    }
}

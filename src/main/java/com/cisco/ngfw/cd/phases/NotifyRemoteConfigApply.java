/*
 * Standby side of the app config apply. phaseExecute reports a successful
 * Cluster-App-Conf-Apply-Response to the active unit, then blocks on phaseWaitNotify until an
 * event settles the outcome. It is released by a finalize request, a node state event that reaches
 * the slave state, a rollback request, End-Config-Sequence, a missing context, or an HA abort.
 * isError is the shared flag that tells phaseExecute whether to fail after the wait, and
 * postProcess resets it. getRollbackPhases picks a standby rollback set by deployment type and
 * platform, and sends an apply response first when HA failed on this node.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotifyRemoteConfigApply extends AbstractDeploymentPhase {

    private static final Logger logger = Logger.getLogger(NotifyRemoteConfigApply.class);

    /**
     * phaseExecute waits on this; handleFtdEvent, handleClusterNodeStateEvent and
     * handleAbortHaDeploymentInPhase release it.
     */
    protected final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
    /**
     * Set by the event handlers before they release the wait, and read by phaseExecute afterwards;
     * it stays set until postProcess clears it.
     */
    protected boolean isError = false;

    @Override
    public boolean phaseExecute() {
        // The standby first reports a successful apply (status 1) to the active unit; if that send
        // fails, the phase fails without waiting.
        if (!DeploymentHelper.sendClusterAppConfApplyResponse(getDeploymentContext(), 1, null, true)) {
            // Failed to send response
            return false;
        }

        try {
            logger.info("NotifyRemoteConfigApply Phase - Waiting for active device to send Cluster-App-Finalize-Request (or) lina to send slave-event(s3)");
            // Blocks until an event handler or an HA abort calls signalDone.
            phaseWaitNotify.holdTillDone();
            logger.info("NotifyRemoteConfigApply Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            logger.debug("NotifyRemoteConfigApply Phase Phase is interrupted");
            // An interrupt counts as an error, so the phase returns false below.
            isError = true;

        }
        logger.info("NotifyRemoteConfigApply Phase is stopping.");
        if (isError) {
            logger.error("NotifyRemoteConfigApply Phase is notified with an error=");
            return false;
        }
        logger.info("NotifyRemoteConfigApply Phase is notified without any error");
        return true;
    }

    @Override
    public void postProcess() {
        super.postProcess();
        // Clears the flag so that an error from this run does not fail the next run of the same
        // phase object.
        isError = false;

    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // App sync runs handle their own failure response and always use STANDBY_CLEAN, skipping
        // every branch below.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentHelper.handleNJFailuresOnStandbyAndSendClusterAppConfApplyResp(context);
            return DeploymentHelper.getRollbackPhases(context, "STANDBY_CLEAN");
        }
        // When HA failed on this node, the active unit gets a Cluster-App-Conf-Apply-Response
        // before the rollback set is chosen, whatever the deployment type below.
        if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            //Standby in HA or scale units
            DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Apply-Response");
            MessageHelper.sendClusterAppConfApplyResponse(context);
        }

        // Lina-only deployments use their own standby rollback set, whatever the platform.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
            String message= (String)context.get("ROLLBACK_MESSAGE");
            return DeploymentHelper.getRollbackPhases(context, "STANDBY_LINA_ONLY_ROLLBACK");
        }

        if (context.get("ROLLBACK_MESSAGE") != null) {
            String message= (String)context.get("ROLLBACK_MESSAGE");

        }

        // Otherwise the set depends on Util.isKP(): true selects the SSP plus Lina file copy
        // rollback, and false selects the HA standby Lina file copy rollback.
        if(Util.isKP()) {
            return DeploymentHelper.getRollbackPhases(context,
                "STANDBY_SSP_PLUS_LINA_FILE_COPY_ROLLBACK");
        } else {
            return DeploymentHelper.getRollbackPhases(context,
                "HA_STANDBY_LINA_FILE_COPY_ROLLBACK");
        }
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.info("OnEvent of NRC " + msg.getName());
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.NOTIFYREMOTECONFIG.toString(), msg);
        if (isIgnorableEvent) {
            return;
        }


        // Without a context no node ids can be recorded, so this case sets the error and releases
        // the wait.
        if (deploymentContext != null) {
            ClusteringMessage clusteringMsg = null;
            // End-Config-Sequence is parsed inside its own case; every other message is parsed
            // here so that the cases can read ids and states from it.
            if (!msg.getName().equalsIgnoreCase("End-Config-Sequence")) {
                clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
            }
            switch (msg.getName()) {

			//Receive S3/S2 Event from LINA
                case "Cluster-Node-State-Event":
                    handleClusterNodeStateEvent(msg, clusteringMsg);
                    break;


                case "Cluster-App-Conf-Finalize-Request": {
                    // The active unit's inter-node message id and node id are stored in the
                    // context. This is the normal success path, so isError stays false and
                    // phaseExecute returns true.
                    deploymentContext.put("DC_INTER_NODE_MSG_ID", clusteringMsg.getInterNodeMsgId());
                    deploymentContext.put("DC_MASTER_NODE_ID", msg.getFrom().getNodeId());
                    phaseWaitNotify.signalDone();
                    break;
                }

                case "Cluster-App-Conf-Rollback-Request": {
                    // A rollback request from the active unit fails this phase: isError is set,
                    // the ids are stored, and the rollback parameters record the request; the
                    // check at the end releases the wait.
                    isError = true;
                    clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
                    deploymentContext.put("DC_INTER_NODE_MSG_ID", clusteringMsg.getInterNodeMsgId());
                    deploymentContext.put("DC_MASTER_NODE_ID", msg.getFrom().getNodeId());
                    DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
                    break;
                }
                case "End-Config-Sequence": {
                    isError = true;
                    clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
                    // An abortFlow of true sets IS_ROLLBACK_REQUIRED to false, while a null
                    // message or flag leaves it unchanged; either way the phase fails.
                    if (clusteringMsg != null && clusteringMsg.getAbortFlow() != null && clusteringMsg.getAbortFlow()) {
                        deploymentContext.put("IS_ROLLBACK_REQUIRED", false);
                    }
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
                    break;
                }
                default: {
                    logger.debug("Ignoring " + msg.getName() + " in NotifyRemoteConfigApply Phase");
                }

            }
        } else {
            isError = true;
            logger.error("Failed to read DeploymentContext from DB");
        }

        // Single release point for every error case above, including the missing context.
        if (isError) {
            phaseWaitNotify.signalDone();
        }
    }

    /**
     * Used for Cluster-Node-State-Event: maps the numeric state to a NodeStatus.State and acts on
     * the slave app sync, slave config and slave states.
     */
    protected void handleClusterNodeStateEvent(MessageType msg, ClusteringMessage clusteringMsg) {
        int state = clusteringMsg.getState();
        int msgNodeId = clusteringMsg.getNodeId();
        logger.debug(
            String.format("Received a cluster node state event while in NotifyRemoteConfigApply phase from node=%d, with state=%s",
                msgNodeId, state));

        NodeStatus.State msgState = DeploymentHelper.getNodeStateFromState(state);
        switch(msgState) {
            case CLUSTER_STATE_SLAVE_APPSYNC:
                logger.debug(
                    "Ignoring AppSync-event in NotifyRemoteConfigApply, since AppSync was already triggered on this standby/slave based on Apply-Request for dType="
                        + deploymentContext.getDeploymentType());
                break;

            case CLUSTER_STATE_SLAVE_CONFIG: {
                // Entering slave config deletes the stored node auto-rejoin state but keeps the
                // phase waiting.
                StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
                break;
            }
            case CLUSTER_STATE_SLAVE: {
                // Reaching the slave state marks HA as paired, and an HA standby also sends a
                // SUCCESS deployment status update.
                HelperUtils.updateHaStateToPairedState();
                if (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
                    DeploymentHelper.createAndSendDeploymentStatusUpdate(DeploymentStatus.Status.SUCCESS, getDeploymentContext());
                }
                break;
            }

            default: {
                logger.debug("Ignoring " + msg.getName() + " with state = " + msgState
                    + " in NotifyRemoteConfigApply Phase");
            }
        }

        // Only the slave state, or an error that is already set, ends the wait. For example, a
        // slave-config event returns here and the phase keeps waiting for the next state event.
        if (!isError && (DeploymentHelper.getNodeStateFromState(state) != NodeStatus.State.CLUSTER_STATE_SLAVE)) {
            //There was no error and the message state is not the CLUSTER_STATE_SLAVE state
            //Continue waiting for the next state
            return;
        }
        //There was an error or the device is in CLUSTER_STATE_SLAVE state
        logger.debug("Notifying the executor thread in phase=" + getCurrentPhaseName());
        phaseWaitNotify.signalDone();

    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        phaseWaitNotify.signalDone();
    }

}

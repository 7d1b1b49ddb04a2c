/*
 * phaseExecute blocks on a PhaseWaitNotify until an event signals done, then returns false if any
 * event set isError. Events arrive through handleFtdEvent and handleAbortHaDeploymentInPhase and
 * update three flags: isError, linaSyncDone and peerNgfwRestartDuringNJ. Completion comes from
 * End-Config-Sequence, or from a slave-state event combined with a manager-restart abort on app
 * sync, in either order. Either path updates the HA bootstrap state for this node's mode and
 * releases the cluster hold. For app-sync deployments the outcome is also written to the
 * deployment status, and rollback uses the default active plan.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messages.AbortHaDeployment;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteConfigDone extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(RemoteConfigDone.class);
    /**
     * The only link between the event handlers and phaseExecute. Some event path must call
     * signalDone, or phaseExecute stays blocked until its thread is interrupted.
     */
    private PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
    /**
     * Reset to false only in postProcess; the other two flags are never reset in this class.
     */
    private boolean isError = false;
    /**
     * Set once a CLUSTER_STATE_SLAVE node event has been handled.
     */
    private boolean linaSyncDone = false;
    /**
     * Set by an app-sync abort whose reason is a manager restart. Together with linaSyncDone, it
     * completes the phase without End-Config-Sequence.
     */
    private boolean peerNgfwRestartDuringNJ = false;

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public boolean phaseExecute() {

        try {
            logger.info("RemoteConfigDone Phase - Going into an infinite wait, to process events");
            // An interrupt is swallowed and falls through to the isError check, so an interrupted
            // wait with no error still returns true.
            phaseWaitNotify.holdTillDone();
            logger.info("RemoteConfigDone Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            logger.debug("RemoteConfigDone Phase Phase is interrupted");
        }

        logger.info("RemoteConfigDone Phase is stopping.");
        if (isError) {
            logger.error("RemoteConfigDone Phase is notified with an error");
            return false;
        }

        logger.info("RemoteConfigDone Phase is notified without any error");
        // Only app-sync deployments get SUCCESS written here; other deployment types leave the
        // status untouched.
        if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        }
        return true;
    }

    @Override
    public void postProcess() {
        super.postProcess();
        // Clears the error flag after the superclass post-processing, so a later run of this
        // instance starts without a stale error.
        isError = false;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in RemoteConfigDone Phase");
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(
                Phases.REMOTECONFIGDONE.toString(), msg);
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(),
                    Phases.REMOTECONFIGDONE.toString()));
            return;
        }
        switch (msg.getName()) {
        case "Cluster-Node-State-Event":
            // Every node-state event overwrites isError. A true result still wakes phaseExecute in
            // this same call, through the check below, before a later event can set it back to
            // false.
            isError = handleNodeStateEvent(msg);
            break;

        case "Cluster-App-Conf-Finalize-Response":
            logger.debug("Received Cluster-App-Conf-Finalize-Response from node: "
                    + msg.getFrom().getNodeId());
            // Add the cluster tag to the message if it is not present.
            DeploymentHelper.addClusterTagifNotpresent(msg);
            ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(
                    msg.getContent(), ClusteringMessage.class);
            int status = clusteringMessage.getStatus();

            // A status other than 1 is only logged; it neither sets isError nor wakes the phase.
            if (status != 1) {
                logger.debug("Finalize failed on Standby/Slave with nodeId: "
                        + msg.getFrom().getNodeId());
            }
            break;

        case "End-Config-Sequence":
            logger.info("Received Cluster End Config Sequence Message : " + msg.getName()
                    + " from : " + msg.getFrom().getNodeId());
            // The boolean result of releasing the hold is discarded, so a failed release does not
            // fail the phase.
            updateHaStateFileAndReleaseClusterHold();
            break;

        default:
            logger.debug("Ignoring " + msg.getName() + " in RemoteConfigDone Phase");
            break;
        }
        // Every event that passes the ignore check removes the hold-type entry from the context,
        // whichever case handled it.
        if (deploymentContext != null) {
            deploymentContext.remove("Cluster Hold Type");
        }
        // Three wake conditions. Example: a restart abort sets peerNgfwRestartDuringNJ first. A
        // later slave-state event then sets linaSyncDone and releases the hold, and this check
        // signals done.
        if (isError || "End-Config-Sequence".equals(msg.getName())
                || (peerNgfwRestartDuringNJ && linaSyncDone)) {
            phaseWaitNotify.signalDone();
        }
    }

    private boolean handleNodeStateEvent(MessageType msg) {
        int state = -1;
        int msgNodeId;
        ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
        state = clusteringMsg.getState();
        msgNodeId = clusteringMsg.getNodeId();
        logger.debug(String.format(
                "Received a cluster node state event while in "
                        + "RemoteConfigDone phase from node=%d, with state=%s", msgNodeId, state));
        logger.debug("DeploymentContext read from DB=" + deploymentContext);
        NodeStatus.State msgState = DeploymentHelper.getNodeStateFromState(state);
        switch (msgState) {
        // A SLAVE_CONFIG event is forwarded only when it concerns another node. One addressed to
        // this node is logged as an error but does not fail the phase.
        case CLUSTER_STATE_SLAVE_CONFIG:
            logger.debug("The event received is valid. Processing the event-state=" + state);
            if (!DeploymentHelper.isMessageForMe(clusteringMsg)) {
                DeploymentHelper.updateNodeStateAndSendMsgToCcm(clusteringMsg);
            } else {
                logger.error("We expect HA_STATE_ACTIVE message for other node before "
                        + "processing this message");
            }
            break;

        case CLUSTER_STATE_SLAVE:
            logger.debug("The event received is valid. Processing the event-state=" + state);
            if (!DeploymentHelper.isMessageForMe(clusteringMsg)) {
                DeploymentHelper.updateNodeStateAndSendMsgToCcm(clusteringMsg);
            }

            // On a cluster master the state is set to CLUSTER_PAIRED here. If a restart abort was
            // already seen, the call below writes it again and also releases the hold.
            if (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                updateHaStateFile();
            }

            linaSyncDone = true;
            if (peerNgfwRestartDuringNJ) {
                updateHaStateFileAndReleaseClusterHold();
            }
            break;

        // SLAVE_FAILED is the only state that returns true, which makes handleFtdEvent set isError
        // and wake phaseExecute.
        case CLUSTER_STATE_SLAVE_FAILED:
            DeploymentHelper.handlePeerFailedNSEOnActive(msg, deploymentContext);
            return true;

        default:
            logger.debug("Ignoring " + msg.getName() + " with state = " + msgState
                    + " in RemoteConfigDone Phase");
            break;
        }
        return false;
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Only app-sync deployments get a rollback plan and a FAILURE status; every other type
        // returns null from here.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
            return DeploymentHelper.getRollbackPhases(context,
                    "DEFAULT_ACTIVE_ROLLBACK");
        }

        return null;
    }

    /**
     * HA_ACTIVE is marked PAIRED and CLUSTER_MASTER is marked CLUSTER_PAIRED. Other modes write no
     * state but still release the hold.
     */
    private boolean updateHaStateFileAndReleaseClusterHold() {
        EnumeratedDeploymentModes deployMode = deploymentContext.getDeploymentMode();
        if (deployMode == EnumeratedDeploymentModes.HA_ACTIVE) {
            // Update HA_BOOTSTRAP_STATUS to PAIRED on active
            logger.info("Updating HA_BOOTSTRAP_STATE to PAIRED on active/master");
            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
        }
        if (deployMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
            // Update HA_BOOTSTRAP_STATUS to CLUSTER_PAIRED on master
            logger.info("Updating HA_BOOTSTRAP_STATE to CLUSTER_PAIRED on active/master");
            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
        }

        // This local shadows the isError field and does not change it; it only carries
        // releaseClusterHold's result back to the caller.
        boolean isError = DeploymentHelper.releaseClusterHold(deploymentContext);
        return isError;
    }

    private void updateHaStateFile() {

        // Update HA_BOOTSTRAP_STATUS to CLUSTER_PAIRED on master
        logger.info("Updating HA_BOOTSTRAP_STATE to CLUSTER_PAIRED on master");
        HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        // A manager restart on the peer during an app-sync node join is not treated as a failure.
        // The phase instead waits for lina sync and then completes normally.
        if ((deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
                && (abortMsg instanceof AbortHaDeployment)
                && "NGFW_MANAGER_RESTARTED".equals(((AbortHaDeployment) abortMsg)
                        .getAbortReason())) {
            logger.debug("Processing ngfwRestart on standby/slave during NodeJoin in "
                    + "RemoteConfigDone");
            logger.debug("Nothing CD can do here. Wait till lina sync is done and mark the "
                    + "NJ as success");
            peerNgfwRestartDuringNJ = true;
            ((AbortHaDeployment) abortMsg)
                    .setAbortReason("NGFW_MANAGER_RESTARTED_DURING_LINA_SYNC");
            // If the slave-state event already arrived, the phase finishes now. Otherwise
            // handleNodeStateEvent releases the hold and handleFtdEvent wakes the phase when that
            // event comes.
            if (linaSyncDone) {
                updateHaStateFileAndReleaseClusterHold();
                phaseWaitNotify.signalDone();
            }
            return;
        }
        // Any other abort records its message name as the failure reason, marks app sync done as
        // sent, fails the phase and wakes phaseExecute.
        deploymentContext.put("FAILURE_REASON", abortMsg.getName());
        deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT",
                "CLUSTER_APP_SYNC_DONE_SENT");
        isError = true;
        phaseWaitNotify.signalDone();
    }
}

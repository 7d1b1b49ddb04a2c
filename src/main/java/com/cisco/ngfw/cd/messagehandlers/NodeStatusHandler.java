/*
 * Reacts to cluster and HA node-state events reported by LINA while the dispatcher is idle. Every
 * event first refreshes the stored LINA/HA status using the latest deployment context and is
 * forwarded to CCM; the decoded node state then picks a branch. An app-sync state either launches
 * the workflow on an active or master node or prepares a standby or slave to join, a slave-config
 * state marks the saved record to skip app sync, a slave state resumes a skipped or running app
 * sync, and a disabled state fails an in-progress record. Branches share state only through
 * records read and saved via DeploymentHelper.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

/**
 *
 * Handler for messages received from LINA. These messages are meant for CD's
 * notification like the state of the node in cluster.
 *
 */
public class NodeStatusHandler extends IdleMessageHandler {

    private static Logger logger = Logger.getLogger(NodeStatusHandler.class);

    /**
     * Single shared instance created lazily by getInstance; it is also passed to executeWorkflow
     * as the handler that drives the workflow.
     */
    private static NodeStatusHandler instance = null;

    private NodeStatusHandler() {}

    public static NodeStatusHandler getInstance() {
        if (instance == null) {
            instance = new NodeStatusHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(MessageType msg) {
        ClusteringMessage clusteringMessage = null;
        Integer i = -1;

        try {
            logger.info("Node status event from LINA received");
            clusteringMessage = DeploymentHelper.parseclusteringMessage(msg);
            // The raw integer state is what gets logged and stored; the switch below uses its
            // mapping through getNodeStateFromState.
            int state = clusteringMessage.getState();
            logger.debug(String.format("Received a cluster node state event while in idle state from node=%d, with state=%s",
                    clusteringMessage.getNodeId(), state));

            // get the latest context. if none, create a new one
            DeploymentContext ctx = DeploymentHelper.fetchLatestDeploymentContext(false);
            // The fetch here passes false, unlike the true used inside the branches; a fresh empty
            // context still lets the mode be determined and the status store updated.
            if (ctx == null) {
                ctx = new DeploymentContext();
            }

            // figure out the deployment mode - what role this node is playing
            DeploymentHelper.determineDeviceVariablesAndDeployMode(ctx);

            // Runs for every event before the switch, so the status store reflects the event even
            // when the branch later ignores it.
            LinaHelper.updateLinaStatusandHAStore(clusteringMessage, ctx);

            // Send node event notification message to CCM
            LinaHelper.sendNodeStatusToCCM(msg);
            logger.debug("Received node event = " + DeploymentHelper.getNodeStateFromState(state));
            // Each case returns on its own; only the master-ignores-slave-disabled path leaves via
            // break, which then simply reaches the end of the method.
            switch (DeploymentHelper.getNodeStateFromState(state)) {
                case CLUSTER_STATE_SLAVE_APPSYNC:
                    // The context fetched above is replaced by one from initiateAppSync for the
                    // reporting node; a null result stops processing here.
                    ctx = initiateAppSync(clusteringMessage.getNodeId());
                    if (ctx == null) {
                        return;
                    }
                    EnumeratedDeploymentModes dMode = ctx.getDeploymentMode();
                    // On the active or master side the workflow deploys to the joining peers, and
                    // the method returns without updating the HA state file or saving the context.
                    if (dMode == EnumeratedDeploymentModes.HA_ACTIVE || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                        executeWorkflow(instance, ctx); // deploy from active/master to all standby/slave
                        return;
                    }
                    else if (dMode == EnumeratedDeploymentModes.HA_STANDBY) {
                        //HA standby is trying to join HA
                        logger.info("This node is trying to join HA. Sending heartbeat to Active device");
                        // A result of -1 means no peer is known; then no heartbeat is sent, but
                        // the state file and context are still saved below.
                        int peerNodeId = DeploymentHelper.getPeerNodeId();
                        if (peerNodeId != -1) {
                            // Set peer nodeId and send ClusterHB message to peer
                            ClusterHeartBeatCommandHandler hbMsgHandler = (ClusterHeartBeatCommandHandler) CdMessageTypes.CLUSTER_HEARTBEAT_REQ_COMMAND.getCdMessageHandler();
                            // Stored under the same key that StartConfigSequenceCommandHandler
                            // reads as its destination node.
                            ctx.put("DC_PEER_NODE_ID", peerNodeId);
                            logger.info(String.format("Sending %s request to Active-CD with nodeId=%d", "Cluster-Register-Heartbeat", peerNodeId));
                            // Blocks up to the default command timeout; a TimeoutException or
                            // interruption is caught at the bottom and ends handling before the
                            // state file is updated.
                            hbMsgHandler.sendCommandAndGetResponse(ctx, Constants.DEFAULT_CMD_TIMEOUT);
                        }
                    } else if (dMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                        //stop the node auto rejoin job
                        DeploymentHelper.checkAndCancelNodeAutoRejoinJob(msg);
                    }
                    // Reached by standby, slave and any other non-active mode; the state file
                    // records standby app-sync along with the mode derived from the event's state.
                    HelperUtils.updateLinaFsmStateInHAStateFile(HaNodeState.HA_STATE_STANDBY_APPSYNC, LinaHelper.getDeploymentModeFromNodeState(clusteringMessage.getState()));
                    DeploymentHelper.saveDeploymentContext(ctx);
                    return;
                case CLUSTER_STATE_SLAVE_CONFIG:
                    // A fresh context is used only to learn this node's role; the stored record is
                    // fetched afterwards, and only for standby or slave.
                    ctx = new DeploymentContext();
                    DeploymentHelper.determineDeviceVariablesAndDeployMode(ctx);
                    if (ctx.getDeploymentMode() != EnumeratedDeploymentModes.HA_STANDBY
                            && ctx.getDeploymentMode() != EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                        return;
                    }

                    // For HA standby and cluster slave, retrieve the last deployment record
                    // and mark skip appsync as true to be used by appsync initiation during standby-appsync.
                    ctx = DeploymentHelper.fetchLatestDeploymentContext(true);
                    if (ctx == null) {
                        logger.error("While processing CLUSTER_STATE_SLAVE_CONFIG event, did not find an existing record in NodeJoin-tbl. Skipping further processing of this event");
                        return;
                    }

                    // The skip flag is read again when the CLUSTER_STATE_SLAVE event arrives,
                    // where it triggers the workflow.
                    DeploymentHelper.setSkipAppsync(ctx);
                    DeploymentHelper.saveDeploymentContext(ctx);
                    // Clears any stored auto rejoin state once the node has reached config sync.
                    StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
                    return;
                case CLUSTER_STATE_SLAVE:
                    ctx = DeploymentHelper.fetchLatestDeploymentContext(true);
                    if (ctx != null) {
                        // The mode here comes from the HA state file rather than from the fetched
                        // context.
                        EnumeratedDeploymentModes deploymentMode = DeploymentHelper.getDeploymentModeFromHAStateFile();
                        // If application sync was skipped or is in progress for this standby/slave node,
                        // resume the HA pair and run the workflow.
                        if (deploymentMode == EnumeratedDeploymentModes.HA_STANDBY
                                || deploymentMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                            // The cast assumes the record fetched with true is a NodeJoinContext.
                            if (DeploymentHelper.isSkipAppsync(ctx) || DeploymentHelper.isAppSyncInProgress((NodeJoinContext)ctx)) {
                                // Pairing is written before the workflow runs, so the HA state
                                // file shows paired even if the workflow later fails.
                                HelperUtils.updateHaStateToPairedState();
                                executeWorkflow(instance, ctx);
                            }
                        }
                    }
                    return;
                case CLUSTER_STATE_DISABLED:
                    ctx = DeploymentHelper.fetchLatestDeploymentContext(true);
                    if (ctx == null) {
                        logger.error("While processing CLUSTER_STATE_DISABLED event, did not find an existing record in NodeJoin-tbl. Skipping further processing of this event");
                        return;
                    }
                    if (ctx.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                        // An event with node id 255 goes down the master-disabled path; any other
                        // id makes the master leave the record untouched via break.
                        if (clusteringMessage.getNodeId() == 255) {
                            //Master disabled. Mark the app sync as failed
                            logger.error("Master disabled. Need to mark pending app-sync as failure");
                        } else {
                            logger.error("Master ignoring disabled event for slave id:" + clusteringMessage.getNodeId());
                            break;
                        }
                    } else {
                        // On a non-master node, a disable that happened during auto node rejoin
                        // gets its own processing before the record check below.
                        if (DeploymentHelper.isDisabledDuringAutoNodeRejoin()) {
                            DeploymentHelper.processDisabledDuringAutoNodeRejoin();
                        }
                    }

                    // Only an in-progress record is flipped to failure and saved; a record already
                    // at success, for example, stays as is and just produces the error log.
                    if (ctx.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
                        ctx.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                        DeploymentHelper.saveDeploymentContext(ctx);
                    } else {
                        logger.error("While processing CLUSTER_STATE_DISABLED event, did not find an existing record for app-sync in progress. Skipping further processing of this event");
                    }
                    return;
                default:
                    logger.debug("Ignoring " + msg.getName() + " in Node Status Handler");
                    return;
            }
        } catch (InterruptedException | TimeoutException | MessageHandlerException e) {
            logger.error("Exception while processing Node status event", e);
            return;
        }
    }
}

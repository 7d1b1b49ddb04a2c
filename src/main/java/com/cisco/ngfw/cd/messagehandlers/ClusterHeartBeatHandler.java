/*
 * Processes a heartbeat arriving from another node. It refreshes device variables and the HA state
 * file, records the sender's node details, then reloads the HA state to decide whether to answer.
 * Only a node whose runtime mode is HA standby or cluster slave replies, by sending its own
 * heartbeat command to the sending node and waiting up to the default command timeout for delivery
 * confirmation. Every exception is logged and swallowed, so none reaches the caller.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.IdleContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handler class for cluster heart beat message. Updates the node details from the heart beat and, on standby of HA
 * pair and on slaves, responds with a heart beat request to the sending node.
 */
public class ClusterHeartBeatHandler extends IdleMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterHeartBeatHandler.class);
    
    private static ClusterHeartBeatHandler instance = null;
    
    private ClusterHeartBeatHandler() {};
    
    /**
     * @return ClusterHeartBeatHandler instance
     */
    public static ClusterHeartBeatHandler getInstance() {
        // The single instance is created lazily on the first call and reused afterwards.
        if (instance == null) {
            instance = new ClusterHeartBeatHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(MessageType msg) {
        try {
            DeploymentContext deploymentContext = new DeploymentContext();
            Map<String, ParseOutput> parseOutputMap = DeploymentHelper.determineDeviceVariables(deploymentContext);
            DeploymentHelper.updateHaStateFileAndContextObject(parseOutputMap, deploymentContext);
            DeploymentHelper.updateNodeDetailsTblFromHeartbeatMsg(msg);
            // The HA state is reloaded after the updates above so the mode check sees the
            // refreshed values.
            HaState state = DeploymentHelper.refreshAndGetHAStateInfo();
            int peerNodeId = msg.getFrom().getNodeId();
            logger.error("deployment mode : " + state.getRuntimeCdMode());
            EnumeratedDeploymentModes deploymentMode = state.getRuntimeCdMode();
            if (deploymentMode == EnumeratedDeploymentModes.HA_STANDBY ||
                    deploymentMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                logger.info("Got the CLUSTER_REGISTER_HEARTBEAT on standby/slave, and responding to it");
                Map<String, Object> heartBeatResponseMap = null;
                Context context = new IdleContext();                
                // The reply goes through the command handler registered for
                // CLUSTER_HEARTBEAT_REQ_COMMAND, with the sender's node id as DC_PEER_NODE_ID in a
                // fresh IdleContext.
                ClusterHeartBeatCommandHandler hbMsgHandler = (ClusterHeartBeatCommandHandler) CdMessageTypes.CLUSTER_HEARTBEAT_REQ_COMMAND.getCdMessageHandler();
                context.put("DC_PEER_NODE_ID", peerNodeId);

                try {
                    heartBeatResponseMap = hbMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
                } catch (Exception e) {
                    logger.error("Error while sending cluster-heartbeat request", e);
                    return;
                }
                // Both a confirmed and an unconfirmed delivery end the method; the only difference
                // is the error log written when the map is null, has an "error" entry or has a
                // confirmation status other than 1.
                if ((heartBeatResponseMap != null) && (heartBeatResponseMap.get("error") == null)
                        && ((Integer) heartBeatResponseMap.get("ClusterMsgDeliveryConfirmationStatus")) == 1) {
                    return;
                }
                logger.error("Failed to send cluster-heartbeat request");
                return;
            }
        } catch (Exception e) {
            logger.error("Error while processing heart beat from peer node " + e.getMessage());
            return;
        }
    }
}

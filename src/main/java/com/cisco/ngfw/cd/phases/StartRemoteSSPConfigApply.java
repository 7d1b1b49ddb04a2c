/*
 * Runs the SSP variant of the remote apply step: it checks that the peer is alive, replicates the
 * fixed ARCHIVE_NAME through rsync setup or the inherited file copy, then sends a cluster SSP
 * deploy request that must be confirmed. Unlike its parent it sends no start-config-sequence, does
 * no app-sync packaging and records no archive-size telemetry. It accepts only heartbeat and
 * unarchive-response events and always returns the default active rollback list.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterSspDeployRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartRemoteSSPConfigApply extends StartRemoteConfigApply {
    private static Logger logger = Logger.getLogger(StartRemoteSSPConfigApply.class);

    public StartRemoteSSPConfigApply() {
    }

    /**
     * Peer details are set back to null and -1 by resetPeerNodeInfo before each deploy request.
     */
    private String deviceVersionOfPeer = null;
    private Integer peerNodeId = -1;


    @Override
    public boolean phaseExecute() {
        // This local status hides the inherited field, but doFileCopyToSlaveNodes still reads and
        // writes the inherited field, which postProcess resets.
        boolean status = true;

        if(!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
            logger.info("Peer is not alive, hence skipping sending Cluster-Ssp-Deploy-Request request"
            + " to standby");
            return true; 
        }
        
        // On this branch a failed rsync setup only logs and returns false; it writes no
        // status-message log and no FAILURE_REASON.
        if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false").equals("true")){
            int rsyncStatus = RsyncUtil.checkAndInitRSynch();
            if(0 != rsyncStatus) {                                                                         
                logger.error("Rsync could not be enabled on Active device");
                return false;
            }   
        } else {
            // Copies the fixed ARCHIVE_NAME rather than the archive chosen from the deployment
            // type.
            status = doFileCopyToSlaveNodes(Constants.ARCHIVE_NAME);
            if (!status) {
                updateFailedDeploymentStatus("", "Ssp deployment Failed on StandBy");
                deploymentContext.putIfAbsent("FAILURE_REASON", "Lina file copy to standby failed for SSP config");
                return false;
            }
        }

        resetPeerNodeInfo();
        DeploymentContext context = getDeploymentContext();
        // A failed deploy request is returned as false without updating the deployment status
        // message.
        if(!sendStartClusterSSPApplyReqAndProcessResponse(context)){
            logger.debug("SendStartClusterSSP failed");
            status = false;
        }
        logger.debug("StartRemoteSSPConfigApply returning status:" + status);
        return status;
    }

    /**
     * Success needs a non-null response map, no "error" entry and
     * ClusterMsgDeliveryConfirmationStatus equal to 1; an exception while sending returns false.
     */
    private boolean sendStartClusterSSPApplyReqAndProcessResponse(DeploymentContext context){
        logger.debug("Trying to send Cluster-Ssp-Deploy-Request" + "request to peer CD");
        ClusterSspDeployRequestHandler msgReqMsgHandler =
                (ClusterSspDeployRequestHandler) CdMessageTypes.CLUSTER_SSP_DEPLOY_REQUEST.
                getCdMessageHandler();
        Map<String, Object> msgReqAckMap;
        try {
            msgReqAckMap = msgReqMsgHandler.sendCommandAndGetResponse(context,
                    Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending Cluster-App-Conf-Apply-Request ", e);
            return false;
        }
        if (msgReqAckMap != null && msgReqAckMap.get("error") == null &&
                ((Integer)msgReqAckMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() == 1) {
            return true;
        }
        logger.error("Failed to send Cluster-App-Conf-Apply-Request");
        return false;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    private void resetPeerNodeInfo() {
        deviceVersionOfPeer = null;
        peerNodeId = -1;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        // Filters against the current phase name, not the fixed STARTREMOTECONFIG name the parent
        // uses.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);
        if(isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), getCurrentPhaseName()));
            return;
        }
        switch (msg.getName()) {
        // An unarchive response only records rollback parameters; no rollback phase is started
        // here.
        case "Cluster-App-UnArchive-Response":
            DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                    "Cluster-App-UnArchive-Response");
            break;
        default:
            logger.info("Event ignored " + msg.getName());
            break;
        }
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // Only these two exact names, compared case-sensitively, are accepted; a heartbeat then
        // reaches the default branch of handleFtdEvent and is only logged.
        if (message.getName().equals("Cluster-Register-Heartbeat")
                || message.getName().equals("Cluster-App-UnArchive-Response")) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // The default active rollback list is returned in every case, with no rollback request
        // sent to the peer.
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
    }
}

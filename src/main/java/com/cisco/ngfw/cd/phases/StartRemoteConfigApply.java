/*
 * Runs the active unit's step that hands the deployment archive to the peer unit and asks it to
 * apply the configuration. phaseExecute checks that the peer is alive and sends a
 * start-config-sequence command that must be confirmed. For app sync it adds lina files to the
 * archive, then replicates the archive either by rsync setup or by staging it in the lina-visible
 * path and sending a cluster file-copy request. It then records telemetry and sends the
 * app-conf-apply request. The status field carries failure between these steps and is reset in
 * postProcess, and fileCopyMsgHandler is kept so an abort can reach the copy in progress.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfApplyRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterFileCopyRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.StartConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartRemoteConfigApply extends AbstractDeploymentPhase {
    private static Logger logger =
            Logger.getLogger(StartRemoteConfigApply.class);

    /**
     * Shared failure flag: doFileCopyToSlaveNodes both reads and writes it, and once false the
     * later steps are skipped. postProcess sets it back to true so a later run does not inherit a
     * failure.
     */
    boolean status = true;
    /**
     * Handler of the file-copy request in flight, or null before any copy request is sent and
     * after postProcess. handleAbortHaDeploymentInPhase passes it to abort.
     */
    private ClusterFileCopyRequestHandler fileCopyMsgHandler = null;

    @Override
    public boolean phaseExecute() {
        // Resolved once and reused for the app-sync update, the copy and the telemetry size, each
        // time prefixed with Constants.DEPLOY_PREFIX.
        String archiveFile = DeploymentHelper.findArchiveUsingDeployType(deploymentContext);
        // A dead peer is not a failure: returning true lets the deployment go on with no message
        // sent and no file copied.
        if(!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
            logger.info("Peer is not alive, hence skipping sending start-config-sequence request"
            + " to standby");
            return true; 
        }
        //First send start config sequence request to peer and get response
        if (status) {
            // Nothing is replicated unless the peer confirmed delivery of start-config-sequence.
            // putIfAbsent keeps any failure reason recorded earlier.
            if (!sendStartConfigSequenceAndProcessResp(getDeploymentContext())) {
                deploymentContext.putIfAbsent("FAILURE_REASON", "Start-Config-Sequence msg failure");
                return false;
            }
        }

        // only for app sync: add the lina files to the policy bundle
        updateArchiveWithAnyconnectPkgsForAppsync(archiveFile);

        // The property defaults to "false", so only the exact value "true" selects rsync; any
        // other value takes the file-copy branch.
        if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync","false").equals("true")){
            int rsyncStatus = RsyncUtil.checkAndInitRSynch();
            // A nonzero result from checkAndInitRSynch means rsync could not be set up, and the
            // phase stops before the apply request.
            if(0 != rsyncStatus) {                                                                         
                updateFailedDeploymentStatus("", "Rsync is not enabled on Active device; Skipping all config apply process and "
                        + "sending FAILURE deployment status to FMC. ");                      
                deploymentContext.putIfAbsent("FAILURE_REASON", "Rsync is not enabled on Active device");
                return false;                                                   
            }   
            // On the rsync branch no file is sent here; the success archive only gets mode 644
            // (owner read-write, all others read).
            updatePermissionsOfSuccessArchive();
        } else {
            // copy lina related confg to slave
            status = doFileCopyToSlaveNodes(archiveFile);
            if (!status) {
                updateFailedDeploymentStatus("","Failed copying deployment information to standby device. Verify connectivity between the 2 FTDs over the HA link using pings. Check for rsync service status, memory, CPU and memory block over utilization.");
                deploymentContext.putIfAbsent("FAILURE_REASON", "Lina file copy to standby failed");
                return false;
            }         
        }            
        
        // Add archive size to send the telemetry. 
        updateTelemetryFileWithArchiveSize(archiveFile);
        
        //send Cluster-App-Conf-Apply-Request to peer
        if (status) {
            // Status is always true here, because every earlier failure returned. A failed apply
            // request therefore does not return at once; it falls through to the failure marking
            // below.
            if (!sendAppConfApplyRequestAndProcessResp(getDeploymentContext())) {
                deploymentContext.putIfAbsent("FAILURE_REASON", "Cluster-App-Conf-Apply-Request msg failure");
                status = false;
            }
        }
        if (!status) {
            // Only an app-conf-apply failure reaches this call; the earlier returns of false skip
            // updateDeploymentAsFailed.
            DeploymentHelper.updateDeploymentAsFailed(getDeploymentContext());
        }
        return status;
    }

    /**
     * Acts only for APP_SYNC_PROCESS and does nothing for other deployment types. It removes any
     * leftover DEPLOY_PREFIX_TEMP first, so files from an earlier run are not in the staging area,
     * then adds the lina files listed in the context to DEPLOY_PREFIX + archiveFile. A failed
     * delete is only logged.
     */
    private void updateArchiveWithAnyconnectPkgsForAppsync(String archiveFile) {
        if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            String archivePath = Constants.DEPLOY_PREFIX + archiveFile;
            if (FileOperations.doesExist(Constants.DEPLOY_PREFIX_TEMP)) {
                boolean isTempDeleted = FileOperations.removeDirectory(Constants.DEPLOY_PREFIX_TEMP);
                if (isTempDeleted) {
                    logger.debug(Constants.DEPLOY_PREFIX_TEMP + " deleted successfully after upgrade.");
                } else {
                    logger.error(Constants.DEPLOY_PREFIX_TEMP + " could not be deleted.");
                }
            }
            logger.debug("Need to update policy-bundle with lina files: " + archiveFile);
            List<LinaFileInfo> fileList = HelperUtils.getLinaFilesFromLinaFileDeployment(deploymentContext);
            FileOperations.addFilesToArchive(archivePath, Constants.DEPLOY_PREFIX_TEMP, archiveFile, fileList);
        }
    }
    
    /**
     * Records the archive length in bytes under the transaction id; for example, a 2048-byte
     * bundle is stored as FILE_SIZE_COPIED_FROM_ACTIVE = 2048. If the file does not exist, nothing
     * is recorded.
     */
    protected void updateTelemetryFileWithArchiveSize(final String archiveFile) {
        long fileSize = 0;
        String pkgArchivePath = Constants.DEPLOY_PREFIX;
        File policyBundle = new File(pkgArchivePath + archiveFile);
        if( policyBundle.exists()){
            fileSize = policyBundle.length();
            PostDeployUtils.updateTelemetryFile(deploymentContext.getTransactionId(),PostDeployUtils.telemetryType.FILE_SIZE_COPIED_FROM_ACTIVE,fileSize);
        }
    }

    @Override
    public void postProcess() {
        // Per-run state is cleared after the parent's post-processing, so the same phase object
        // starts its next run with status true and no copy handler.
        super.postProcess();
        status = true;
        fileCopyMsgHandler = null;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        // Messages are first filtered against the STARTREMOTECONFIG phase name; the switch sees
        // only those not ignored.
        logger.debug("Received " + msg.getName() + " in StartRemoteConfig Phase");
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.STARTREMOTECONFIG.toString(), msg);
        if(isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), Phases.STARTREMOTECONFIG.toString()));
            return;
        }
        switch (msg.getName()) {
        // The apply response can arrive before the delivery confirmation of the request. It is
        // processed here, app-sync-done is sent to the peer, and the context records that it was
        // sent.
        case "Cluster-App-Conf-Apply-Response":
            DeploymentHelper.processClusterAppConfApplyResponse(msg, deploymentContext);
            logger.info("Received Cluster-App-Conf-Apply-Response even before receiving " 
                    + "Cluster-Msg-Confirmation of Cluster-App-Conf-Apply-Request");
            DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
            //Mark in context that APP_SYNC_DONE has been sent.
            deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
            DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            break;
        case "Cluster-App-UnArchive-Response":
            // An unarchive response reports a failure on the peer; only the rollback parameters
            // are updated and no rollback phase is started here.
            logger.info("Error in Standby/Slave Node recevied in Phase StartRemoteConfigApply on Active.. No Rollback Phase initiated on Active.");
            DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            break;
        default:
            logger.debug("Ignoring " + msg.getName() + " in StartRemoteConfigApply Phase"); 
            break;
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // For app sync the status is forced to FAILURE and the default rollback list is returned
        // without any rollback request to the peer.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
            return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
        }

        // With no recorded rollback message, in any mode other than single-device and with no
        // ROLLBACK_INITIATED flag, a rollback request is sent to the peer and its name recorded.
        // Util.isKP then chooses between the SSP and default active rollback lists.
        if (context.get("ROLLBACK_MESSAGE") != null) {
            DeploymentHelper.updateRollbackParams(context);
        } else if ((context.get("ROLLBACK_MESSAGE") == null) && 
                (context.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE)) {
            if (context.get("ROLLBACK_INITIATED") == null) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
                MessageHelper.sendClusterAppConfRollbackRequest(context);
            }
        }

        if (Util.isKP()) {
            return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_ROLLBACK");
        }

        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
    }

    /*
     * Records the lina output and log of a failure in the deployment status message.
     */
    protected void updateFailedDeploymentStatus(final String linaOutput, final String log) {
        deploymentContext.getDeploymentStatusMsg().setLinaOutput(linaOutput);
        deploymentContext.getDeploymentStatusMsg().appendLog(log);
        deploymentContext.getDeploymentStatusMsg().setTimestamp(new Date().getTime());
    }

    /**
     * Sets the success archive to 644 and logs its ls -ltr listing so the resulting permissions
     * appear in the debug log.
     */
    protected void updatePermissionsOfSuccessArchive(){
        String SuccessArchive = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
        LinuxSystemCommand sysCommandExecutor = new LinuxSystemCommand();
        FileOperations.changeFilePermissions(SuccessArchive, "644");
        LinuxSystemCommand.CommandResult result = sysCommandExecutor.systemCmdWithOutput("ls -ltr " + SuccessArchive);
        logger.debug("Permissions for " + SuccessArchive + " after permission change" + result.outputStr);
    }

    /**
     * Stages the file in the lina-visible path after removing any stale copy there. If the local
     * copy fails, status becomes false and no request is sent. If it succeeds and status is still
     * true, the peer is asked to fetch the file. The staged copy is removed in both cases, and the
     * returned value is the status field, so an earlier false stays false.
     */
    protected boolean doFileCopyToSlaveNodes(final String fileName){
        String linaVisiblePath = DeploymentHelper.getLinaVisiblePath();
        logger.debug(String.format("Cleaning up stale %s in %s from previous deployments, if any",
                fileName, linaVisiblePath));
        FileOperations.removeFile(linaVisiblePath + fileName);

        logger.debug(String.format("Copying %s from %s to %s", fileName, Constants.DEPLOY_PREFIX,
                linaVisiblePath));
        if (!FileOperations.copy(Constants.DEPLOY_PREFIX + fileName, linaVisiblePath)) {
            logger.error(String.format("Failed to copy %s to %s", fileName, linaVisiblePath));
            status = false;
        } else if (status) {
            if (!sendFileCopyRequestAndProcessResponse(fileName)) {
                logger.error("Failed to copy " + fileName + "to standby");
                status = false;
            }
        }
        FileOperations.removeFile(linaVisiblePath + fileName);
        return status;
    }

    /**
     * Puts the file name into the context under DC_CLUSTER_FILE_COPY_REQ_FILE_NAME before the
     * handler is called, and passes -1 as the timeout, unlike the DEFAULT_CMD_TIMEOUT used by the
     * other requests. The copy succeeds only when the response has no "error" entry, its status
     * parses to 1 and its failure-node list is empty.
     */
    private boolean sendFileCopyRequestAndProcessResponse(final String fileName) {
        logger.debug("Starting file copy request for standby/slave units");

        Map<String, Object> ClusterFileCopyResponseMap = null;
        long tid = deploymentContext.getTransactionId();
        logger.debug("Trying to send CLUSTER_FILE_COPY_REQUEST request to peer CD for file=" + fileName);
        deploymentContext.put("DC_CLUSTER_FILE_COPY_REQ_FILE_NAME", fileName);

        fileCopyMsgHandler = (ClusterFileCopyRequestHandler)
                CdMessageTypes.CLUSTER_FILE_COPY_REQUEST.getCdMessageHandler();

        long fileCopyRequestTime = new Date().getTime();
        // The start time is recorded even if sending then throws; end time and duration are
        // recorded only for a usable response.
        PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_FILE_COPY_START_TIME,fileCopyRequestTime);
        try {
            ClusterFileCopyResponseMap = fileCopyMsgHandler.sendCommandAndGetResponse(deploymentContext,
                    -1);
        } catch (Exception e) {
            logger.error("Error while sending Cluster-File-Copy-Request", e);
            return false;
        }

        if (ClusterFileCopyResponseMap != null && ClusterFileCopyResponseMap.get("error") == null) {

            long fileCopyResponseTime = new Date().getTime();
            // Example: a request at 1000 ms and a response at 1500 ms give a
            // LINA_FILE_COPY_DURATION of 500 ms.
            long fileCopyResponseDelay = fileCopyResponseTime - fileCopyRequestTime;
            PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_FILE_COPY_END_TIME, fileCopyResponseTime);
            PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_FILE_COPY_DURATION,
                                                        fileCopyResponseDelay);
            logger.debug("Successfully sent FileCopy-request to Lina and got back FileCopy-response");
            String responseStatus = (String)ClusterFileCopyResponseMap.get("ClusterFileCopyStatus");
            ArrayList failNodeList =
                    (ArrayList) ClusterFileCopyResponseMap.get("ClusterFileCopyFailureNodes");
            logger.debug("Received Cluster-File-Copy-Response with status = " + responseStatus +
                    "and failedNodeList=" + failNodeList.toString());
            // The slow-copy health event is checked before the result is judged, so it is written
            // for both successful and failed copies.
            writeHealthEventForDelayedFileCopy(fileCopyResponseDelay, ClusterFileCopyResponseMap);
            if ((HelperUtils.getIntValueFromString(responseStatus) == 1) && (failNodeList.isEmpty())) {
                return true;
            }
            return false;
        }
        logger.error("Failed to send Cluster-File-Copy-Request");
        return false;
    }

    private void writeHealthEventForDelayedFileCopy(long fileCopyResponseDelay,
            Map<String, Object> ClusterFileCopyResponseMap) {
        // The default limit of 300000 ms can be replaced by the filecopy-delay property. Only a
        // strictly greater delay triggers the event: 300001 ms does, exactly 300000 ms does not.
        final int LINA_RESPONSE_DELAY = 300000; // Timeout 5 mins
        int fileCopyMaxDelay = NgfwMgrPropUtil.getInt("filecopy-delay", LINA_RESPONSE_DELAY);
        String responseStatus = (String)ClusterFileCopyResponseMap.get("ClusterFileCopyStatus");
        logger.debug("Time taken to get cluster file copy response = " + fileCopyResponseDelay + " milliseconds");
        if (fileCopyResponseDelay > fileCopyMaxDelay) {
             sendFileCopyDelayedEventMessage(responseStatus, ClusterFileCopyResponseMap, fileCopyResponseDelay);
         }
    }

    /**
     * The event text reports "success" only when the status parses to 1, and includes the node
     * count and failure nodes from the response. The state is CLUSTER_STATE_GENERAL_FAILURE either
     * way, and the timestamp field holds the delay in milliseconds, not a clock time.
     */
    private void sendFileCopyDelayedEventMessage(String fileCopyResponseStatus,
            Map<String, Object> ClusterFileCopyResponseMap, long fileCopyResponseDelay) {
        String fileCopyStatus = "failed";
        if (HelperUtils.getIntValueFromString(fileCopyResponseStatus) == 1) {
            fileCopyStatus = "success";
        }
        Integer nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
        CcmCommunicatorInterface ccmCommunicator = DeploymentHelper.getMsgRouter().getCcmCommunicator();
        NodeStatus nodeStatus = ccmCommunicator.frameNodeStatusBasicInfo(nodeId);
        nodeStatus.setEventReason("Not Applicable:File copy to standby/secondary nodes "
                + "is slower than expected. Please check the failover/cluster control link. "
                + "  " + "[File_copy_status=" + fileCopyStatus + ".  Total_node_count=" +
                ClusterFileCopyResponseMap.get("ClusterFileCopyNodeCount")
                + ".  File_copy_failure_nodes=" +
                ClusterFileCopyResponseMap.get("ClusterFileCopyFailureNodes") + "]");
        nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE);
        nodeStatus.setTimestamp(fileCopyResponseDelay);
        ccmCommunicator.writeHealthEventsToFile(nodeStatus);
    }

    /**
     * Success needs a non-null response map, no "error" entry and
     * ClusterMsgDeliveryConfirmationStatus equal to 1. Only that delivery-failure path writes an
     * empty lina output, a log line and a timestamp into the status message; an exception just
     * logs and returns false.
     */
    boolean sendStartConfigSequenceAndProcessResp(DeploymentContext context) {
        Map<String, Object> scsResponseMap = null;
        logger.debug("Trying to send Start-Config-Sequence request to peer CD");

        StartConfigSequenceCommandHandler scsMsgHandler =
                (StartConfigSequenceCommandHandler) CdMessageTypes.START_CONFIG_SEQUENCE_COMMAND.
                getCdMessageHandler();

        try {
            scsResponseMap = scsMsgHandler.sendCommandAndGetResponse(context,
                    Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending Start-Config-Sequence request", e);
            return false;
        }

        if (scsResponseMap != null && scsResponseMap.get("error") == null &&
                ((Integer)scsResponseMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() == 1) {
            return true;
        }
        logger.error("Failed to send Start-Config-Sequence request");
        context.getDeploymentStatusMsg().setLinaOutput("");
        context.getDeploymentStatusMsg().appendLog("Primary device not able to reach Secondary device. "+
                "Cluster Message Delivery failure for startConfigSequenceMessage; Skipping all config apply process and sending FAILURE deployment status to FMC. ");
        context.getDeploymentStatusMsg().setTimestamp(new Date().getTime());
        return false;
    }


    /**
     * Uses the same delivery check as start-config-sequence. On failure it only appends a log
     * line, leaving the lina output and timestamp as they were.
     */
    boolean sendAppConfApplyRequestAndProcessResp(DeploymentContext context) {
        Map<String, Object> clusterAppConfApplyReqAckMap = null;
        logger.debug("Trying to send Cluster-App-Conf-Apply-Request" + "request to peer CD");

        ClusterAppConfApplyRequestHandler appConfApplyReqMsgHandler =
                (ClusterAppConfApplyRequestHandler) CdMessageTypes.CLUSTER_APP_CONF_APPLY_REQUEST.
                getCdMessageHandler();

        try {
            clusterAppConfApplyReqAckMap = appConfApplyReqMsgHandler.sendCommandAndGetResponse(context,
                    Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending Cluster-App-Conf-Apply-Request ", e);
            return false;
        }
        if (clusterAppConfApplyReqAckMap != null && clusterAppConfApplyReqAckMap.get("error") == null && 
                ((Integer)clusterAppConfApplyReqAckMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() == 1) {
            return true;
        }
        logger.error("Failed to send Cluster-App-Conf-Apply-Request");
        context.getDeploymentStatusMsg().appendLog("Primary device not able to reach Secondary device. "+
                "Cluster Message Delivery failure for ClusterAppConfApplyRequestMessage; Skipping all config apply process and sending FAILURE deployment status to FMC.");
        return false;
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.info("Abort Received in Phase StartRemoteConfigApply: " + abortMsg);
        // put, unlike the putIfAbsent used elsewhere, overwrites any earlier reason with the abort
        // message name. Marking app-sync-done as sent is recorded here as well.
        deploymentContext.put("FAILURE_REASON", abortMsg.getName());
        deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
        // fileCopyMsgHandler is still null if the abort comes before a copy request was sent.
        ClusterFileCopyRequestHandler.abort(fileCopyMsgHandler);
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        
        if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
            DeploymentHelper.addClusterTagifNotpresent(msg);
            com.cisco.ngfw.messages.ClusteringMessage clusterinMessage = (ClusteringMessage)JibxXMLUtility.unmarshallMessage(
                                msg.getContent(), com.cisco.ngfw.messages.ClusteringMessage.class);
            int appConfApplyStatus = clusterinMessage.getStatus();
            if (appConfApplyStatus == 1) {
                return false;
            }
        }
        return true;
    }
}

package com.cisco.ngfw.cd.utility;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.PostDeployUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentHelper {
    
    private static Logger logger = Logger.getLogger(DeploymentHelper.class);

    
    /**
     * Method to check if Install Failed in HA  
     * 
     * @param context
     * @return true if no rollback message and no rollback initiation is recorded in the context
     */
    @SuppressWarnings("unchecked")
    public static boolean isFailureOfHAInCurrentNode(DeploymentContext context) {
        
        // Returns true only when neither ROLLBACK_MESSAGE nor ROLLBACK_INITIATED is in the
        // context; either key being present, with any value, gives false.
        if (context.get("ROLLBACK_MESSAGE") == null && context.get("ROLLBACK_INITIATED") == null) {
            return true; 
        }
        return false;
    }
    
    public static boolean isSuccessDeploymentStatusMsgSentAlready(DeploymentContext context) {
        
        // The flag counts as sent only when it holds exactly 1; a missing key or any other number
        // gives false.
        Integer deployStatusSent = (Integer) context.get("DC_DEPLOYMENT_STATUS_SENT");
        if (null != deployStatusSent && 1 == deployStatusSent) {
            return true;
        } else {
            return false;
        }
    }
    
    /** 
     * Check whether a break deployment should be performed
     * 
     * @param context 
     * @return true if break deployment should be performed
     */
    public static boolean isBreakDeployment(DeploymentContext context) {
        
        // Requires HA_ACTIVE mode. BECOME_STAND_ALONE always qualifies, while
        // BECOME_STAND_ALONE_FORCE qualifies only when PEER_ALIVE has been recorded in the
        // context, whatever its value.
        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) && 
            (context.getDeploymentType() == EnumeratedDeploymentTypes.BECOME_STAND_ALONE || 
            (context.get("PEER_ALIVE") != null && 
             context.getDeploymentType() == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE))) {
            return true;
        }
        return false;
    }   
    
    /**
     * This function is called to process 'Cluster App Conf Apply Response' messages from slave.
     * It performs the following actions.
     * <ul>
     * <li> validate the status of the message</li>
     * <li> record the status in the deployment context</li>
     * <li> on failure, record the failure reason in the context</li>
     * <li> on success, record the telemetry data of the response</li>
     * </ul>
     * 
     * @param msg
     *            Cluster APP Conf Apply Response message
     * @param context
     *            deployment context
     * @return true if the response is invalid or reports a failure, false on success
     */
    public static boolean processClusterAppConfApplyResponse(MessageType msg, DeploymentContext context) {
        logger.info("Handling Cluster App Conf Apply Response-" + msg);
        if (null == context) {
            logger.error("Failed to read DeploymentContext from DB");
            return true;
        }
        
        // The response is wrapped in a cluster tag before unmarshalling, as unmarshalling into
        // ClusteringMessage depends on the content carrying that tag.
        addClusterTagifNotpresent (msg);
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
        //check if the response is valid..If valid the status is either 1 (success) or 2 (failure)
        if (responseMessage.getStatus() == 2 || responseMessage.getStatus() == 1) {
            context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", responseMessage.getStatus());
        } else {
           logger.error("Bounds for " + msg.getName() + " were not met" + "Status:[" + responseMessage.getStatus() + "]");
           return true;
        }
        
        if (responseMessage.getStatus() != 1) {
            
            logger.debug("Received an App Config Failure msg");

            // If app conf failure occurs break from wait for message
            // and set the error message 
            String statusReason = responseMessage.getStatusReason();
            // The failure reason is stored even when it is null, so readers of
            // DC_APP_CONF_FAILURE_MSG must handle a null reason.
            context.put("DC_APP_CONF_FAILURE_MSG", statusReason);
            return true;
        } else {
            //Status of App Config is set to 1, Apply Success. 
            int nodeId = msg.getFrom().getNodeId();
            long tid = context.getTransactionId();
            // Telemetry is recorded only on success, and any problem reading it never changes the
            // false return.
            processTelemetryDataInApplyResponse(nodeId, tid, responseMessage);
            return false;
        }
    }
    
    /**
     * Each phase is written only when both its start and end times are present, so a partial pair
     * records nothing for that phase. For example, prepare start 1000 and end 1450 record a
     * duration of 450.
     */
    private static void processTelemetryDataInApplyResponse(int nodeId, long tid, ClusteringMessage responseMessage) {
        Long rsyncFileCopyEndTimeOnSecondaryNode = null;
        Long rsyncFileCopyStartTimeOnSecondaryNode = null;
        Long snortSignalEndTimeOnSecondaryNode = null;
        Long snortSignalStartTimeOnSecondaryNode = null;
        Long snortPrepareEndTimeOnSecondaryNode = null;
        Long snortPrepareStartTimeOnSecondaryNode = null;
        // A failure on any getter leaves that field and the later ones null, so the phases after
        // it are skipped rather than failing the response.
        try {
            snortPrepareStartTimeOnSecondaryNode = responseMessage.getSnortPrepareStartTime();
            snortPrepareEndTimeOnSecondaryNode = responseMessage.getSnortPrepareEndTime();
            snortSignalStartTimeOnSecondaryNode = responseMessage.getSnortSignalStartTime();
            snortSignalEndTimeOnSecondaryNode = responseMessage.getSnortSignalEndTime();
            rsyncFileCopyStartTimeOnSecondaryNode = responseMessage.getRsyncFileCopyStartTime();
            rsyncFileCopyEndTimeOnSecondaryNode = responseMessage.getRsyncFileCopyEndTime();
        } catch (Exception e) {
            logger.debug("Failed to fetch telemetry data from cluster-app-conf-apply-response. Continuing to process the response", e);
        }

        if (snortPrepareStartTimeOnSecondaryNode != null && snortPrepareEndTimeOnSecondaryNode != null) {
            
            long snortPrepareDurationOnSecondaryNode = snortPrepareEndTimeOnSecondaryNode - snortPrepareStartTimeOnSecondaryNode;
            
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_START_TIME_ON_SECONDARY_NODE, snortPrepareStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_END_TIME_ON_SECONDARY_NODE, snortPrepareEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_DURATION_ON_SECONDARY_NODE, snortPrepareDurationOnSecondaryNode);
        }
        
        if (snortSignalStartTimeOnSecondaryNode != null && snortSignalEndTimeOnSecondaryNode != null) {
            
            long snortSignalDurationOnSecondaryNode = snortSignalEndTimeOnSecondaryNode - snortSignalStartTimeOnSecondaryNode;
            
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_SECONDARY_NODE, snortSignalStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_SECONDARY_NODE, snortSignalEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE, snortSignalDurationOnSecondaryNode);
        }

        // For rsync a time of 0 counts as absent as well, so a pair with start 0 and end 500 is
        // skipped instead of recording a duration of 500.
        if (rsyncFileCopyStartTimeOnSecondaryNode != null && rsyncFileCopyEndTimeOnSecondaryNode != null
                && rsyncFileCopyStartTimeOnSecondaryNode != 0 && rsyncFileCopyEndTimeOnSecondaryNode != 0) {

            long rsyncFileCopyDurationOnSecondaryNode = rsyncFileCopyEndTimeOnSecondaryNode - rsyncFileCopyStartTimeOnSecondaryNode;

            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_START_TIME, rsyncFileCopyStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_END_TIME, rsyncFileCopyEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_DURATION, rsyncFileCopyDurationOnSecondaryNode);
        }
    }
    
    
    /*
     * Marks the deploy status message as failed, using the stored standby error details when available.
     * @param context   deployment context in case of deploy failure
     * @param log       log text to append to the deploy status message
     * @param errorString   the reason for failure, used when no stored error details are available.
     */
    public static void updateFailedDeploymentStatusMsg(DeploymentContext context, final String log, final String errorString) {
        
        // Stored standby error details, when they can be read, take priority over the errorString
        // argument, and errorString is then ignored.
        HashMap<String,String> hm = null;
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        deploymentStatusMessage.appendLog(log);
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        try {
            hm = StringUtils.deserializeAndReturnHash();
        } catch(Exception e) {
            logger.error("Failed to read " + Constants.STBY_ERR_PATH);
        }
            
        if(null != hm) {
            deploymentStatusMessage.setErrorCode(hm.get("errorCode"));
            deploymentStatusMessage.setErrorString(hm.get("errorString"));
            deploymentStatusMessage.setPosArguments(hm.get("posArguments"));
        } else {
            deploymentStatusMessage.setErrorString(errorString);
        }
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        deploymentStatusMessage.setLinaOutput("");
        
    }
    
    /*
     * Creates a Deploy status message and sends to CCM.
     * @param status   FAILURE or SUCCESS
     * @param context   deployment context of the current deployment
     */
    
    public static void createAndSendDeploymentStatusUpdate(DeploymentStatus.Status status, DeploymentContext context) {
         // currentDeployId is never changed here, so the log line below always prints 0.
         long currentDeployId = 0;
        // collect the status
        DeploymentStatusUpdate dsu = new DeploymentStatusUpdate();
        // For APP_SYNC_PROCESS the archived transaction id is looked up from the app-sync source;
        // a null from the archive falls back to the context's own transaction id.
        Long transactionId = getTransactionIdFromArchive(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS?true:false, context);
        if (transactionId == null) {
            transactionId = context.getTransactionId();
        }
        dsu.setTransactionId(transactionId);
        dsu.setStatus(status);
        dsu.setTransactionFolderBasePath(Constants.DEPLOY_PREFIX);
        // send to CCM
        logger.debug(currentDeployId + ": Standby CD Sending Deploy Status " + "message to Standby CCM after finishing all steps. Status: " + dsu.getStatus());
        DeploymentHelper.sendDeploymentStatusUpdate(dsu);
    }

    
    /**
     * This function used to update HA State based on unpairing
     * 
     * @param deploymentMode deployment mode of this device
     * @param isUnpairing true if HA is being un-paired
     */
    public static void updateHaState(EnumeratedDeploymentModes deploymentMode, boolean isUnpairing) {
        
        // Un-pairing always ends in STANDALONE. On node join, a cluster slave becomes
        // CLUSTER_PAIRED, and any other mode marks the stored HA state PAIRED with the LINA FSM
        // state set to standby.
        if (isUnpairing) {
            
            logger.info("Finalize successful on Standby for HA un-pairing"); 
            // At the completion of finalize state, update State file 
            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
        } else {
            logger.info("Finalize successful on Standby during new node join");   
            if (deploymentMode == EnumeratedDeploymentModes.CLUSTER_SLAVE )
                HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
            else {
                StateStore stateStore = StateStore.getStateStoreInstance();
                HaState haState = stateStore.loadHaState();
                // When no HA state is stored, nothing is saved and the node keeps its previous
                // bootstrap state.
                if(haState != null){
                haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                stateStore.saveHaState(haState);
                } else {
                    logger.error("HA STATE is null. Not able to update HA STATE");
                }
            }
        }
    } 
    
    
    /**
     * Check whether the peer node is alive
     * @param context deployment context
     * @return peer alive status
     */
    public static boolean checkPeerAliveStatusFromContext(DeploymentContext context) {
        
        boolean peerAliveStatus = false;
        logger.info("Checking if peer is alive on device with deploymentMode=" + context.getDeploymentMode());
        // Only an HA active node, or a cluster master running app sync, reads PEER_ALIVE; every
        // other node treats the peer as alive.
        if(context.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE && 
           !(context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER && context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)) {
           logger.info("Peer is assumed to be alive as this device is not-active (and) it is not a master with app-sync going on");
           peerAliveStatus = true;
        }
        else {
            // PEER_ALIVE counts as true only when its string form equals "true" exactly, so a key
            // that is present but holds any other value reads as not alive.
            peerAliveStatus = ((context.get("PEER_ALIVE") != null) && (context.get("PEER_ALIVE").toString().equals("true")));
        }
        logger.info("Peer alive status = " + peerAliveStatus);
        return peerAliveStatus;
    } 

    
    /**
     * Populates the error in case of LINA Message copy failure to be returned to the CCM for error handling
     * @param context The DeploymentContext
     * @param log The details of the failure
     */
    public static void populateFailedDeploymentStatusOnLinaCopyFail(DeploymentContext context, final String log) {
        
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        deploymentStatusMessage.setLog(log);
        deploymentStatusMessage.setTimestamp(System.currentTimeMillis());
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        // Since the actual LINA copy failed, entering empty string as the LINA output.
        deploymentStatusMessage.setLinaOutput("");
    }
    
    /**
     * Method to update deploy status msg based on App conf failure 
     *
     * @param context
     * @param error
     * @param description
     * @param failure
     */
    @SuppressWarnings("unchecked")
    public static void  updateDeployStatusOnAppFailure(DeploymentContext context, String error, String description, String failure) {
       
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        // The error file decides which path is taken. When it is missing or empty, only a log line
        // is appended and the error string, code and position arguments are left as they were.
        String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
        String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
        if(excep != null && !excep.isEmpty()) {
            HashMap<String,Object> progStatus = null;
            if(null != progress && !progress.isEmpty()) {
                progStatus = StringUtils.getHashFromError(progress);
            }
            deploymentStatusMessage.appendLog(" DeploymentException "+excep + " " + failure + " " + error + description);
            HashMap<String,Object> hm = StringUtils.getHashFromError(excep);
            // Assumes the error file parses into a status map with error_message; a missing key
            // fails with a NullPointerException here.
            String errorMessage = ((HashMap<String,Object>)hm.get("status")).get("error_message").toString();
            String progMessage = null;
            if(progStatus != null && !progStatus.isEmpty()) {
                progMessage = ((HashMap<String,Object>)progStatus.get("status")).get("progress_message").toString();
            } 
            if(null != errorMessage && !errorMessage.isEmpty()) {
                if(null != progMessage && !progMessage.isEmpty()) {
                    // When a progress message exists it is placed before the error, each on its
                    // own line, so the user sees how far the apply got.
                    errorMessage = progMessage.concat("\n"+errorMessage+"\n");
                }
                deploymentStatusMessage.setErrorString(errorMessage);
            }
            // Like error_message, error_code and csmArgsList are read from status.device_error
            // with no null checks, so that map must be present.
            String errorCode = ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("error_code").toString();
            if(null != errorCode && !errorCode.isEmpty()) {
                deploymentStatusMessage.setErrorCode(errorCode);
            }
            
            List<HashMap<String,Object>> csmArgsList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("csmArgsList");
            String posArguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
            if(null != posArguments && !posArguments.isEmpty()) {
                deploymentStatusMessage.setPosArguments(posArguments);
            }
        } else {
            deploymentStatusMessage.appendLog(" " + failure + " " + error + description);
        }
            
            
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        deploymentStatusMessage.setLinaOutput("");
    }
    

    /**
     * Method to update deployment status to failure and send the unarchive response to Active/Master
     * with the failure reason
     * @param context
     * @param error
     */
    public static void handleNJFailuresOnStandbyAndSendUnarchiveResponse(DeploymentContext context, String error){
        // The status is set to FAILURE before the response is sent, so the response carries the
        // failure state.
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendClusterAppUnarchiveResponse(context, error);
    } 
    
    /**
     * Method to update deployment status to failure and send cluster app conf apply response for node-join failures
     * @param context
     */
    public static void handleNJFailuresOnStandbyAndSendClusterAppConfApplyResp(DeploymentContext context){
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        MessageHelper.sendClusterAppConfApplyResponse(context);
    }
    
    /**
     * Method to update deployment status to failure and send END_CONFIG_SEQUENCE for node-join failures
     * @param context
     */
    public static void handleNJFailuresOnStandbyAndSendEndConfigSeq(DeploymentContext context) {
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendEndConfigSeq(context);
    }

    private static void sendEndConfigSeq(DeploymentContext context) {
        Map<String,Object> endConfigSeqResponseMap = null;
        EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND.getCdMessageHandler();
        try {
            // A send that throws only logs and returns. The caller gets no signal either way,
            // because the context status is already FAILURE.
            endConfigSeqResponseMap = endConfigSeqMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending end-config-sequence request", e);
            return;
        }
        // Delivery counts as confirmed only when there is a response map, it has no "error" key,
        // and the confirmation status is exactly 1. A missing confirmation status would throw a
        // NullPointerException on unboxing.
        if (endConfigSeqResponseMap == null || endConfigSeqResponseMap.get("error") != null ||
            ((Integer)endConfigSeqResponseMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() != 1) {
            logger.error("Failed to send end-config-sequence request");
        } else {
            logger.debug("Successfully sent end-config-sequence to active/master");
        }
    }

    public static boolean isBackupInProgress(){
        LinuxSystemCommand sysCommandExecutor = new LinuxSystemCommand();		
        LinuxSystemCommand.CommandResult result = sysCommandExecutor.systemCmdWithOutput(Constants.BACKUP_CHECK_COMMAND);

        String outputStr = result.outputStr;
        logger.debug("is Backup in progress: " +outputStr);
        boolean status=false;
        // Backup counts as running only when the command prints exactly "1", ignoring case; null
        // or any other output means not running.
        if ((outputStr != null) && outputStr.equalsIgnoreCase("1")){
            status=true;
        }
        return status;
    }
    
    //node join
    public static boolean isAppSyncInProgress() {
        DeploymentContext context = fetchLatestDeploymentContext(true);
        // The cast assumes fetching with true yields a NodeJoinContext, or null, which the
        // overload below treats as not in progress.
        return isAppSyncInProgress((NodeJoinContext)context);
    }
    
    public static boolean isAppSyncInProgress(NodeJoinContext context) {
        // Assumes the stored context always has a non-null deployment status; a null status would
        // throw here.
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return true;
        }
        return false;
    }

    public static boolean isDeploymentInProgress() {
        DeploymentContext context = fetchLatestDeploymentContext(false);
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return true;
        }
        return false;
    }
    

    public static DeploymentContext getDeployContextOfCurrentDeploymentFromDb() {
        DeploymentContext context = fetchLatestDeploymentContext(false);
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return context;
        }
        return null;
    }
    
    public static void resetHAAbortStatus() {
        logger.info("ResetHAAbortStatus received CommandResult: ");
        RegistryUtil.getInstance().getDeploymentLinuxCmd().setAbortStatus(false);
    }
    
    
    /**
     * A false argument never clears a flag that is already set; only the key's presence is checked
     * later, and its value is not used.
     */
    public static void setBreakRsyncIncompatible(DeploymentContext context, boolean breakRsyncIncompatible) {
        if (breakRsyncIncompatible == true) {
            context.put("DC_IS_BREAK_RSYNC_INCOMPATIBLE", "DC_IS_BREAK_RSYNC_INCOMPATIBLE");
        }
    }
    
    public static boolean isBreakRsyncIncompatible(DeploymentContext context) {
        if (context.get("DC_IS_BREAK_RSYNC_INCOMPATIBLE") != null) {
            return true;
        }
        return false;
    }

    public static Integer getPeerNodeId() {
        // -1 is returned when the mode is neither HA nor cluster, or when a slave cannot find its
        // master.
        Integer peerNodeId = -1;
        HaState haState = refreshAndGetHAStateInfo();
        // haState is dereferenced here, so the null check inside the HA branch below never
        // prevents a NullPointerException.
        int thisNodeId = haState.getNodeId();
        EnumeratedDeploymentModes dMode = haState.getRuntimeCdMode();
        
        logger.info("Getting peer-node-id on node=" + thisNodeId);
        if(dMode == EnumeratedDeploymentModes.HA_ACTIVE ||
                dMode == EnumeratedDeploymentModes.HA_STANDBY) {
            // In an HA pair the node ids are fixed: a primary's peer is 1, otherwise the peer is
            // 0.
            if(haState != null && haState.getNodeRole() == HaState.HA_NODE_ROLE.PRIMARY) {
                peerNodeId = 1;
            } else {
                peerNodeId = 0;
            }
        } else if(dMode == EnumeratedDeploymentModes.CLUSTER_MASTER ||
                dMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
            boolean isMaster = NodeDetailsDBHandler.getInstance().isMaster(thisNodeId);
            if(isMaster) {
                logger.debug("This device is master");
                // A master reports 254 as its peer id rather than the id of any single slave.
                peerNodeId = 254;
            } else {
                logger.debug("This device is slave");
                NodeDetails masterNodeDetails = NodeDetailsDBHandler.getInstance().getMasterNodeDetails();
                if(masterNodeDetails == null) {
                    logger.error("Failed to find master node-id on slave with node-id=" + thisNodeId);
                } else {
                    peerNodeId = masterNodeDetails.getNodeId();
                }
            } 
        }
        logger.info("Retreived peer-id = " + peerNodeId);
        return peerNodeId;
    }
}

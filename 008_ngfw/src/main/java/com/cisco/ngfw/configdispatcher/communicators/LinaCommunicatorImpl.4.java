package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract base that turns clustering responses into a response dictionary plus an error
 * dictionary and passes both on to interpretClusteringMessageDict.
 */
public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface, MsgHandler {

    /**
     * Set by no code in this class, so it stays 0 unless a subclass or other caller assigns it;
     * with 0 the measured file copy delay is the whole epoch time of the response.
     */
    private long FileCopyRequestTime;
    /**
     * Wall-clock millis of the last Cluster-File-Copy-Response, also used as the timestamp of the
     * delayed-copy health event.
     */
    private long FileCopyResponseTime;

    private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();
    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);

	/**
     * This function validates different clustering messages. It does not do
     * logic checks, it only checks field bounds and presence.
     *
     * @param responseMessage Clustering message object from the response
     * @param response        Response message containing the clustering message
     * @param errorDict       Map containing the details of error
     * @return true if the message is validated, false if the message is a bad
     * message.
     */
    public boolean validateMessage(ClusteringMessage responseMessage, MessageType response, Map<String, String> errorDict) {
        boolean messageValidation = true;
        // Message names with no case here pass validation, so Cluster-File-Copy-Response, rollback
        // and Ssp responses are never bounds-checked.
        switch (response.getName()) {
            case "Cluster-Register-Response":
                if (null == responseMessage.getEventChannel()) {
                    messageValidation = false;
                    errorDict.put("EVENT_CHANNEL", "EVENT_CHANNEL_NOT_PRESENT");
                }
                break;
            case "Cluster-Hold-Response":
                // Hold response needs status in 1..50 inclusive and type 1 or 2; status 0 or 51
                // fails.
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1 &&
                        (responseMessage.getType() == 1 || responseMessage.getType() == 2)) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]"+"Type:["+responseMessage.getType()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-Msg-Delivery-Confirmation":
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Sync-Done-Response":
                if (responseMessage.getStatus() <= 50 &&
                        responseMessage.getStatus() >= 1) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-UnArchive-Response":
                // Only status 1 or 2 is accepted here, a tighter range than the 1..50 used for
                // hold, delivery and sync-done responses.
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Conf-Apply-Response":
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            case "Cluster-App-Conf-Finalize-Response":
                if (responseMessage.getStatus() ==  1 ||
                        responseMessage.getStatus() == 2) {
                } else {
                    messageValidation = false;
                    String errorMsg = "Bounds for "+response.getName()+" were not met" + "Status:["+responseMessage.getStatus()+"]";
                    errorDict.put("INVALID_BOUNDS", errorMsg);
                }
                break;
            default:
                break;
        }
        // The error map is logged whole, so entries already in errorDict from the caller are
        // logged again.
        if (!messageValidation) {
            logger.error(StringUtils.serializeStringMap(errorDict));
        }
        return messageValidation;
    }

    /**
     * Builds a general-failure health event for this node when the file copy reply came back later
     * than the configured limit.
     */
    private void sendFileCopyDelayedEventMessage (HashMap<String, String> responseDict, ClusteringMessage responseMessage) {
        String fileCopyStatus = "failed";
        // Any status other than 1, including a missing or unparsable value, is reported as failed.
        if (HelperUtils.getIntValueFromString(responseDict.get("ClusterFileCopyStatus")) == 1) {
            fileCopyStatus = "success";
        }
        Integer nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
        CcmCommunicatorInterface ccmCommunicator = getMsgRouter().getCcmCommunicator();
        NodeStatus nodeStatus = ccmCommunicator.frameNodeStatusBasicInfo(nodeId);
        nodeStatus.setEventReason("Not Applicable:File copy to standby/secondary nodes is slower than expected. "+
                                  "Please check the failover/cluster control link.   " +
                                  "[File_copy_status=" + fileCopyStatus + ".  " +
                                  "Total_node_count=" + String.valueOf(responseMessage.getNodeCount()) + ".  " +
                                  "File_copy_failure_nodes=" + responseMessage.getFailureNodeId() + "]");
        nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE);
        // Uses the response arrival time, not the current time, so the event matches the measured
        // delay.
        nodeStatus.setTimestamp(FileCopyResponseTime);
        ccmCommunicator.writeHealthEventsToFile(nodeStatus);
    }

    private ResponseTrigger handleClusteringMessageResponse(MessageType response) {

	    HashMap<String, String> responseDict = new HashMap<>();
	    HashMap<String, String> errorDict = new HashMap<>();
	    /* Find the Request message */
	    requestResponseMessageMap.getRequestMessage(response);

		// Set before any check so even rejected or failed responses carry their message id.
		responseDict.put("MSG_ID",response.getMessageId());
		/* Get the Sub Message */
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(response.getContent(), ClusteringMessage.class);

        // Result is not used; the call gives no output here.
        StringUtils.getPrintableMessage(response, "Handling Clustering Message Response ");

		// Responses with no matching request are dropped and null is returned, so the interpreter
		// never sees them.
		if (requestResponseMessageMap.shouldProcessClusteringMessage(response)) {
		    logger.trace("Request message found continuing");
			/* Check different fields with switch statement */
		    switch (response.getName()) {
		    case "Cluster-Register-Response":
		        if (validateMessage(responseMessage, response, errorDict)) {
		            responseDict.put("EVENT_CHANNEL",responseMessage.getEventChannel());
		        }
		        break;
		    case "Cluster-Hold-Response":
		        if (validateMessage(responseMessage, response, errorDict)) {
		            responseDict.put("ClusterStateHoldResponseType",String.valueOf(responseMessage.getType()));
		            responseDict.put("ClusterStateHoldResponseStatus",String.valueOf(responseMessage.getStatus()));
		        }
		        break;

		    case "Cluster-Msg-Delivery-Confirmation":
                if (validateMessage(responseMessage, response, errorDict)) {
                    responseDict.put("ClusterMsgDeliveryConfirmationStatus",String.valueOf(responseMessage.getStatus()));
					responseDict.put("ClusterMsgDeliveryConfirmationNodeCount",String.valueOf(responseMessage.getNodeCount()));
                    // Overwrites the MSG_ID put at the start with the same id in String form.
                    responseDict.put("MSG_ID",String.valueOf(response.getMessageId()));
                }
				break;

            case "Cluster-File-Copy-Response":
                // No validateMessage call for this case, so the status and node count are stored
                // whatever their values.
                responseDict.put("ClusterFileCopyStatus",String.valueOf(responseMessage.getStatus()));
            responseDict.put("ClusterFileCopyNodeCount",String.valueOf(responseMessage.getNodeCount()));
            responseDict.put("ClusterFileCopyFileName",responseMessage.getFilePathName());
			responseDict.put("ClusterFileCopyFailureNodes",responseMessage.getFailureNodeId());

            /* Get the time of the cluster file copy response message */
            FileCopyResponseTime = (new Date()).getTime();
            long FileCopyResponseDelay = FileCopyResponseTime - FileCopyRequestTime;
            logger.debug("Time taken to get cluster file copy response = " + FileCopyResponseDelay + " milliseconds");
            /* If file copy took longer than the configured delay, write a health event */
            int maxDelay = NgfwMgrPropUtil.getInt("filecopy-delay" , 300000);
            // Only strictly greater delays raise the event; a delay of exactly the limit does not.
            if (FileCopyResponseDelay > maxDelay) {
                sendFileCopyDelayedEventMessage(responseDict, responseMessage);
            }

            /* Store time taken for file copy (in milliseconds) in a global */
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setFileTransferTime(FileCopyResponseDelay);
            break;
            case "Cluster-App-UnArchive-Response":
                if (validateMessage(responseMessage, response, errorDict)) {
                    if (null != responseMessage.getTransactionId()) {
                        responseDict.put("ClusterDeployTransactionId", responseMessage.getTransactionId().toString());
                    }
                    responseDict.put("ClusterAppUnArchiveReponse",String.valueOf(responseMessage.getStatus()));
                    /* Keep the failure reason for the cluster post deploy status */
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(responseMessage.getStatusReason());
                }
                break;
            case "Cluster-App-Conf-Apply-Response":

                // Node id of the sender, so the telemetry entries below are filed per node within
                // the current transaction.
                int nodeId = response.getFrom().getNodeId();
                // Transaction id comes from the stored start deployment, not from the message, so
                // telemetry is recorded even when the message carries no transaction id.
                long tid = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment()
                        .getTransactionId();

                long snortPrepareStartTimeOnSecondaryNode = responseMessage.getSnortPrepareStartTime();
                long snortPrepareEndTimeOnSecondaryNode = responseMessage.getSnortPrepareEndTime();
                // Duration is end minus start; for example start 5000 and end 7500 gives 2500.
                long snortPrepareDurationOnSecondaryNode = snortPrepareEndTimeOnSecondaryNode - snortPrepareStartTimeOnSecondaryNode;
                /**
                 * Update the telemetry object with the snort prepare start and end times and duration
                 */
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_START_TIME_ON_SECONDARY_NODE,
                        snortPrepareStartTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_END_TIME_ON_SECONDARY_NODE,
                        snortPrepareEndTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_PREPARE_DURATION_ON_SECONDARY_NODE,
                        snortPrepareDurationOnSecondaryNode);

                long snortSignalStartTimeOnSecondaryNode = responseMessage.getSnortSignalStartTime();
                long snortSignalEndTimeOnSecondaryNode = responseMessage.getSnortSignalEndTime();
                long snortSignalDurationOnSecondaryNode = snortSignalEndTimeOnSecondaryNode - snortSignalStartTimeOnSecondaryNode;
                /**
                 * Update the telemetry object with the snort signal start and end times and duration
                 */
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_SECONDARY_NODE,
                        snortSignalStartTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_SECONDARY_NODE,
                        snortSignalEndTimeOnSecondaryNode);
                PostDeployUtils.updateTelemetryFile(tid, nodeId,
                        PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE,
                        snortSignalDurationOnSecondaryNode);

                // Rsync times are written only when both are nonzero, treating 0 as no rsync run;
                // either getter returning null would throw here.
                if (responseMessage.getRsyncFileCopyStartTime().longValue()!=0L && responseMessage.getRsyncFileCopyEndTime().longValue()!=0L) {

                    long rsyncFileCopyStartTimeOnSecondaryNode = responseMessage.getRsyncFileCopyStartTime();
                    long rsyncFileCopyEndTimeOnSecondaryNode = responseMessage.getRsyncFileCopyEndTime();
                    long rsyncFileCopyDurationOnSecondaryNode = rsyncFileCopyEndTimeOnSecondaryNode -
                            rsyncFileCopyStartTimeOnSecondaryNode;
                    /**
                     * Update the telemetry object with the rsync file copy start and end times and duration
                     */
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_START_TIME,
                            rsyncFileCopyStartTimeOnSecondaryNode);
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_END_TIME,
                            rsyncFileCopyEndTimeOnSecondaryNode);
                    PostDeployUtils.updateTelemetryFile(tid, nodeId,
                            PostDeployUtils.telemetryType.RSYNC_FILE_COPY_DURATION,
                            rsyncFileCopyDurationOnSecondaryNode);
                }

                // Telemetry and transaction id are recorded before validation, so they are kept
                // even for a response with bad status.
                if (null != responseMessage.getTransactionId()) {
                    responseDict.put("ClusterDeployTransactionId", responseMessage.getTransactionId().toString());
                }

                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppConfApplyReponse",String.valueOf(responseMessage.getStatus()));
                }
                // Any status but 1, including out-of-range values rejected above, stores the
                // status reason as the failure message.
                if (responseMessage.getStatus() != 1) {
                    /* Keep the failure reason for the cluster post deploy status */
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(responseMessage.getStatusReason());
                }
                break;
            case "Cluster-App-Conf-Finalize-Response":
                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppConfFinalizeReponse",String.valueOf(responseMessage.getStatus()));
                }
                break;
            case "Cluster-App-Conf-Rollback-Response":

				// Rollback responses are not validated; sender node, file and status are passed on
				// as received.
				responseDict.put("NODE_ID",String.valueOf(response.getFrom().getNodeId()));
		        responseDict.put("ClusterFileCopyFileName",responseMessage.getFilePathName());
                responseDict.put("ClusterAppConfRollbackStatus",String.valueOf(responseMessage.getStatus()));
                break;
            case "Cluster-App-Sync-Done-Response":
                if (validateMessage(responseMessage,response,errorDict)) {
                    responseDict.put("ClusterAppSyncDoneResponseStatus", String.valueOf(responseMessage.getStatus()));
                }
                break;
                case "Cluster-Ssp-Deploy-Response":
                    responseDict.put("ClusterSspDeployResponseStatus",String.valueOf(responseMessage.getStatus()));
					// String.valueOf puts the text "null" in the map when no JSON data is present.
					responseDict.put("ClusterSspDeployResponseObject",String.valueOf(responseMessage.getJsonData()));
                    break;
                case "Cluster-Ssp-Rollback-Response":
                    // The empty debug line only marks the entry into this case in the log.
                    logger.debug("");
                    if (responseMessage.getJsonData() != null) {
                        try {
                            responseDict.put("ClusterSspRollbackResponseObject", responseMessage.getJsonData());
                        }
                        catch (Exception ex) {
                            logger.error("Exception while parsing : "+ex);
                        }
                    } else {
                        logger.error("ClusterSspRollbackInfo request was empty, break");
                        // A rollback response with no JSON returns null right away, skipping
                        // interpretClusteringMessageDict as for unmatched responses.
                        return null;
                    }
			        break;
            default:
                logger.error("Unknown clustering message received");
                // Unknown types still go to the interpreter, with this entry in the error map.
                errorDict.put("unknown clustering message type", "unknown clustering message type");
		        break;
            }
		} else {
	         logger.error(StringUtils.getPrintableMessage(response, " Unable to find the request corresponding to response "));
	         return null;
	    }

		// Validation failures are not returned early; the interpreter gets the partial response
		// map together with the errors.
		return interpretClusteringMessageDict(responseDict,errorDict,response);
    }

}

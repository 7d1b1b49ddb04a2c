package com.cisco.ngfw.cd.utility;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.database.NodeJoinContextDBHandler;
import com.cisco.ngfw.cd.database.NodeJoinContextRecord;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppSyncDoneHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHeartBeatCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.phases.AppSyncTimeoutListener;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentHelper {

	private static Logger logger = Logger.getLogger(DeploymentHelper.class);

	public static boolean sendClusterAppConfRollbackResponse(
			DeploymentContext context, int clusterAppConfStatus, String failureReason, boolean sendTelemetryData) {
		logger.debug("Sending ClusterAppConfRollbackResponse response to Active/Master Node..");
		context.put("DC_CLUSTERING_MESSAGE_TYPE",
				"Cluster-App-Conf-Rollback-Response");
		context.put("DC_CLUSTERING_MESSAGE_STATUS",
				clusterAppConfStatus);
		// A failure reason is sent only with a status other than 1, and a null reason is left out.
		if (clusterAppConfStatus != 1 && null != failureReason) {
		    context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
		return clusterGenericResponseSend(context);

	}

	public static String readDeployErrorForLina() {
		String errorMessage = null;
		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		// With no stored error message a fixed text is returned; with an empty error code the
		// result is null.
		if (excep == null) {
			return "App Config Apply Failed";
		}
		HashMap<String, Object> errorMap = StringUtils.getHashFromError(excep);
		String errorCode = ((HashMap<String, Object>) ((HashMap<String, Object>) errorMap
				.get("status")).get("device_error")).get(
				"error_code").toString();
		if (null != errorCode && !errorCode.isEmpty()) {
			errorMessage = HelperUtils.getErrorMsgFromdeverrorProperty(errorCode);
		}
		return errorMessage;
	}

	public static void updateNodeStateAndSendMsgToCcm(ClusteringMessage message) {

		// Update the LinaFsmState Field in HAStateFile with message.getState()
		EnumeratedDeploymentModes deploymentMode = LinaHelper
				.getDeploymentModeFromNodeState(message.getState());
		logger.info("Observed deployment mode: " + deploymentMode +
                " during updateNodeStateAndSendMsgToCcm.");

		// The local HA state file is updated only for a message addressed to this node that is
		// neither a general failure nor a peer failure.
		if (!isMessageForMe(message) ||
                HaNodeState.getHaNodeStateEnumFromState(message.getState()) == HaNodeState.HA_STATE_GENERAL_FAILURE ||
                HaNodeState.getHaNodeStateEnumFromState(message.getState()) == HaNodeState.HA_STATE_PEER_FAILED) {
            logger.error("The message was expected to be for this node");
        } else {

			// Update linaFsmState in HaStatefile.
			HaNodeState nodeState = HaNodeState.getHaNodeStateEnumFromState(message.getState());
			logger.debug(StringUtils.getPrintableClusteringMessage(message,
					"Updating linaFsmState in HaStatefile to " + nodeState));
			HelperUtils.updateLinaFsmStateInHAStateFile(nodeState, deploymentMode);

		}


		// Forward the message to CCM (only for master/active/standalone nodes, or when it is for this node)
		// Here we want to check our own deployment mode, so we get it from the HA state file here.
		deploymentMode = DeploymentHelper.getDeploymentModeFromHAStateFile();
		// Active, standalone and master nodes forward every message; other nodes forward only
		// messages addressed to them.
		if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE ||
                deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
                deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER
                || isMessageForMe(message)) {
			logger.debug(StringUtils.getPrintableClusteringMessage(message, "Forwarding Clustering " +
                    "Message:"));
			CcmCommunicatorImpl.getInstance().sendNodeStateEventMessage(message, true);
		} else {
			logger.trace(StringUtils.getPrintableClusteringMessage(message,
					"Not forwarding message to CCM:"));
		}

	}

	public static EnumeratedDeploymentModes getDeploymentModeFromHAStateFile() {
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if (null != haState) {
			return haState.getRuntimeCdMode();
		}
		// Null when no HA state can be loaded, so callers comparing modes treat that as none of
		// the listed modes.
		return null;
	}

	public static int getNodeIdFromHAStateFile() {
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if (null != haState) {
			return haState.getNodeId();
		}
		// -1 marks a missing HA state.
		return -1;
	}

	public static boolean isMessageForMe(ClusteringMessage message) {
		// Own node id is stored in the HA state file; node id 0xFF addresses every node
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if (null != haState) {
			int thisNodeId = haState.getNodeId();
			return ((message.getNodeId() == thisNodeId) || (message.getNodeId() == 0xFF));
		}
		// Without an HA state no message counts as addressed to this node.
		return false;
	}

	public static void setSkipAppsync(DeploymentContext context) {
		context.put("DC_SKIP_APP_SYNC", 1);
		context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 1);
	}

	public static boolean isSkipAppsync(DeploymentContext context) {
		Integer needToSkipAppsync = (Integer) context
				.get("DC_SKIP_APP_SYNC");
		// Only the value 1 set by setSkipAppsync means skip; a missing entry does not.
		if (needToSkipAppsync != null && needToSkipAppsync == 1) {
			return true;
		}

		return false;
	}

	public static boolean releaseClusterHold(DeploymentContext context) {
		logger.info("Releasing previously acquired cluster hold");
		// The returned flag is true on failure, the opposite of getClusterHold's result.
		boolean err = !DeploymentHelper.getClusterHold(context, 1, false, Constants.DEFAULT_CMD_TIMEOUT);

		if (err) {
			logger.error("Failed to release cluster hold");
			DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
			deploymentStatusMessage.appendLog("Cluster Node Release from LINA Failed.");
		} else {
			logger.debug("Successfully released cluster hold from LINA");
		}

		return err;
	}

    public static HaNodeState getStateFromNSE(MessageType msg) {
        ClusteringMessage message = DeploymentHelper.parseclusteringMessage(msg);
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        logger.info("Receved Node-State-Event from lina with state=" + nodeStateInMessage);
        return nodeStateInMessage;
    }

    /**
     * The node state is reported and the hold released before the deployment is marked failed.
     */
    public static void handlePeerFailedNSEOnActive(MessageType msg, DeploymentContext context) {
        ClusteringMessage message = DeploymentHelper.parseclusteringMessage(msg);
        DeploymentHelper.updateNodeStateAndSendMsgToCcm(message);
        DeploymentHelper.releaseClusterHold(context);
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
    }


    public static String getPolicyDbPath(
			DeploymentContext context, ClusteringMessage inputMsgContent, String
			inputMsgName)
			throws
					IOException {
		String dbName = inputMsgContent.getFilePathName() ;
		// For an apply request, and for any other message name, the file path from the message is
		// used unchanged.
		if ("Cluster-App-Conf-Apply-Request".equals(inputMsgName)) {
			dbName = inputMsgContent.getFilePathName();
		} else if ("Cluster-Ssp-Deploy-Request".equals(inputMsgName)) {
			ClusterSspDeployInfo clusterSspDeployInfo = ClusterSspDeployInfo
					.fromJson(inputMsgContent.getJsonData());
			if (clusterSspDeployInfo.getDbName() != null) {
				Path baseDir = Paths.get("/var/cisco/deploy/db").toAbsolutePath().normalize();
				Path dbPath = Paths.get("/var/cisco/deploy/db", clusterSspDeployInfo
						.getDbName()).toAbsolutePath().normalize();
				// The name is resolved under the base directory and normalized first, so names
				// that climb out with ".." or resolve to the base directory itself are rejected.
				if (!dbPath.startsWith(baseDir) || dbPath.equals(baseDir)) {
					throw new IOException("Invalid DB name: " + clusterSspDeployInfo.getDbName());
				}
				dbName = dbPath.toFile().getAbsolutePath();
			}
		}
		return dbName;
	}


	public static void abortPolicyDeployOnMessage(DeploymentContext context, String message) {
		updateRollbackParamsWithMessage(context, message);
		RegistryUtil.getInstance().getDeploymentLinuxCmd().abortPolicyApply();
	}

	public static void abortPolicyDeployOnEndConfigSequence(DeploymentContext context) {
		RegistryUtil.getInstance()
				.getDeploymentLinuxCmd()
				.handleAbortPolicyApply();
		// The failure flag and rollback time are set before the bundle is moved and cleaned up;
		// neither result changes the flow, they are only logged.
		context.setLinaEventFailure(true);
		context.put("ROLLBACK_INITIATED", String.valueOf(System.currentTimeMillis()));
		boolean movePolicyBundleStatus = DeploymentHelper.movePolicyBundle(
				context);
		logger.info("Policy bundle move status: " +
				movePolicyBundleStatus);
		boolean policyBundleCleanupStatus = DeploymentHelper.cleanup(context);
		logger.info("Policy bundle cleanup status: " +
				policyBundleCleanupStatus);
	}

    public static DeploymentContext fetchLatestDeploymentContext(boolean isNodeJoin){
        DeploymentContext context = null;
		// Normal deployments and node joins keep their latest context in separate tables.
		if(!isNodeJoin){
			DeploymentContextRecord contextRecord = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
			if(contextRecord != null){
				context = DeploymentContextDBHandler.getInstance().fetchDeploymentContextFromRecord(contextRecord.getTransactionId(),contextRecord.getSequenceId(),EnumeratedDeploymentTypes.valueOf(contextRecord.getDeploymentType() ));
			}
		} else{
			NodeJoinContextRecord nJContextRecord = NodeJoinContextDBHandler.getInstance().fetchLatestNodeJoinContext();
			if(nJContextRecord !=null){
				context = NodeJoinContextDBHandler.getInstance().fetchNodeJoinContextById(nJContextRecord.getId());
			}
		}

		return context;
    }

    public static void saveDeploymentContext(DeploymentContext context){
        context.saveContext();
    }

    /**
     * Returns the peer's device version when a fresh heartbeat is seen and null when sending fails
     * or app sync times out. The peer id is placed in the context before the loop because the
     * heartbeat handler sends from the context.
     */
    public static String isPeerAlive(DeploymentContext context, Integer peerNodeId, boolean isAppSync) {

    	long heartBeatPollStartTime = System.currentTimeMillis();
    	long heartBeatTimeStampFromPeer = 0;
		String deviceVersionOfPeer = null;
		Map<String, Object> heartBeatResponseMap = null;
		StateStore.getStateStoreInstance().loadHaState();
		int count = 1;
		AppSyncTimeoutListener appSyncTimeoutListener = null;

    	int max_retries = NgfwMgrPropUtil.getInt("slave.heartbeat.poll.count", 17);
    	if (isAppSync) {
    		 // Ten tries sleep 1+3+6+...+55 = 220 seconds before the wait resets, so this sizes
    		 // the retry count in whole ten-try rounds, for example a timeout of 1200 gives (1200
    		 // / 220 + 1) * 10 = 60 tries.
    		 max_retries = ((NgfwMgrPropUtil.getInt("appsync.timeout", 1200) / 220) + 1) * 10;
    		 // The listener is registered only for app sync, and every path out of the loop
    		 // unregisters it in the finally block.
    		 appSyncTimeoutListener = new AppSyncTimeoutListener(isAppSync);
    		 FTDEventProcessor.getInstance().register(appSyncTimeoutListener);
    	}

    	int retryCount = 1;
    	context.put("DC_PEER_NODE_ID", peerNodeId);
    	int variableSleepTime = 0;
    	NodeDetails peerNodeDetails = null;
    	try {
    		while (retryCount <= max_retries) {
    			ClusterHeartBeatCommandHandler hbMsgHandler = (ClusterHeartBeatCommandHandler) CdMessageTypes
    					.CLUSTER_HEARTBEAT_REQ_COMMAND.getCdMessageHandler();
    			// Checked before each request so a timeout already raised by LINA stops polling
    			// without sending another heartbeat.
    			if (isAppSync && appSyncTimeoutListener.getAppSyncTimeOutStatus()) {
    				logger.error("AppSyncTimeout received from LINA, stop further processing of heartbeat");
    				return null;
    			}
    			logger.debug(String.format("Try:%d  Sending %s request to peerCD with nodeId=%d", count,
    					"Cluster-Register-Heartbeat", peerNodeId));
    			try {
    				 heartBeatResponseMap= hbMsgHandler.sendCommandAndGetResponse(context,
    						Constants.DEFAULT_CMD_TIMEOUT);
    			} catch (Exception e) {
    				logger.error("Error while sending cluster-heartbeat request", e);
    				// No heartbeat has been accepted before this point in the loop, so the caller
    				// gets null here as well.
    				return deviceVersionOfPeer;
    			}
    			// A missing map, an error entry or any delivery status other than 1 ends the poll
    			// at once with null rather than retrying.
    			if (heartBeatResponseMap == null || heartBeatResponseMap.get("error") != null
    					|| (Integer)heartBeatResponseMap.get("ClusterMsgDeliveryConfirmationStatus")
    					 != 1) {
    				logger.error("Failed to send cluster-heartbeat request");
    				return null;
    			}

    			// Checked again after the request, since the timeout may arrive while the command
    			// is waiting for its reply.
    			if (appSyncTimeoutListener != null && appSyncTimeoutListener.getAppSyncTimeOutStatus()) {
    				logger.error("AppSyncTimeout received from LINA, stop further processing of heartbeat");
    				return null;
    			}

    			try {
    				// Wait grows by one second per try and starts over after ten tries
    				variableSleepTime = count + variableSleepTime ;
    				logger.info("Sleeping for " + variableSleepTime + " seconds before next try: " + retryCount + " max_count:" + max_retries);
    				Thread.sleep(variableSleepTime * 1000);
    			} catch (InterruptedException e) {
    				logger.error("Thread is interrupted. Stopped waiting for a heartbeat from peer CD and " +
                            "aborting App Sync", e);
    				return deviceVersionOfPeer;
    			}

    			peerNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(peerNodeId);
    			if (null != peerNodeDetails) {
    				heartBeatTimeStampFromPeer = peerNodeDetails.getHeartbeatTimestamp();
    				// Only a heartbeat stamped after this poll began counts, so a timestamp left
    				// in the DB by an earlier exchange is ignored.
    				if (heartBeatTimeStampFromPeer > heartBeatPollStartTime) {
    					logger.debug("Received a HeartBeat from PeerId=" + peerNodeId + " at timeStamp="
    						+ heartBeatTimeStampFromPeer);
    					deviceVersionOfPeer = peerNodeDetails.getDeviceVersion();
    					logger.debug("Software version of peer = " + deviceVersionOfPeer);
    					break;
    				}
    			}
    			logger.debug("Did not receive a HeartBeat from Peer=" + peerNodeId);
    			retryCount++;
    			// After ten tries both counters start over, which keeps a single sleep at 55
    			// seconds or less however large max_retries is.
    			if (count == 10) {
    				count = 1;
    				variableSleepTime = 0;
    				continue;
    			}
    			count++;
    		}
    	} finally {
    		if (appSyncTimeoutListener != null) {
    			FTDEventProcessor.getInstance().unregister(appSyncTimeoutListener);
    		}
    	}

    	// The same timestamp test as in the loop tells a break on a fresh heartbeat apart from
    	// running out of retries.
    	if (heartBeatTimeStampFromPeer > heartBeatPollStartTime) {
    		logger.info("Received Heartbeat from peer CD. Continuing with App Sync");
    		return deviceVersionOfPeer;
    	}
    	logger.error("Did not receive Heartbeat from peer CD even after " + retryCount
    			+ " retries");
    	// On timeout a version is returned only for an app sync deployment: the version stored in
    	// the DB, or 6.4.0 when that is empty; any other deployment type gets null.
    	if (null != peerNodeDetails) {
    		String devVersionInDb = peerNodeDetails.getDeviceVersion();
    		logger.info("Peer version from DB is " + devVersionInDb + ", deployment type is : " + context.getDeploymentType());
    		if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
    			//hard set device version related changes for 6.4
    			if (null != devVersionInDb && !devVersionInDb.isEmpty()) {
    				logger.info("Peer device version in DB is " + devVersionInDb);
    				deviceVersionOfPeer = devVersionInDb;
    			} else {
    				logger.info("Peer device version in DB is null. Hard setting version to 6.4.0");
    				deviceVersionOfPeer = "6.4.0";
    			}
    		}

    	}


		return deviceVersionOfPeer;
    }

    public static boolean sendAppSyncDoneMsg(DeploymentContext context) {
		Map<String, Object> ClusterAppSyncDoneResponseMap = null;
		logger.debug("Trying to send Cluster-App-Sync-Done request to LINA during deployment");
		ClusterAppSyncDoneHandler appSyncDoneMsgHandler = (ClusterAppSyncDoneHandler) CdMessageTypes
				.CLUSTER_APP_SYNC_DONE.getCdMessageHandler();
		try {
			ClusterAppSyncDoneResponseMap= appSyncDoneMsgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
		} catch (Exception e) {
			logger.error("Error while sending Cluster-App-Sync-Done", e);
			return false;
		}
		if (ClusterAppSyncDoneResponseMap == null
				|| ClusterAppSyncDoneResponseMap.get("error") != null) {
			logger.error("Failed to send Cluster-App-Sync-Done");
			return false;
		}

		logger.debug("Successfully sent AppSyncDone to Lina and got back AppSyncDone-response");
		// A failure message in the context makes the result false even when LINA answered the done
		// request.
		if (null != context.get("DC_APP_CONF_FAILURE_MSG")) {
			logger.error("App sync application failed on standby with reason="
					+ context.get("DC_APP_CONF_FAILURE_MSG"));
			return false;
		}

        return true;
	}

    public static void sendAppSyncDoneWithFailure(DeploymentContext context, String failureReason) {
        // Status 2 and the reason are set before sending because the done message is built from
        // the context, and a failure message in the context makes sendAppSyncDoneMsg return false.
        context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 2);
        context.put("DC_APP_CONF_FAILURE_MSG", failureReason);
        context.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
        DeploymentHelper.sendAppSyncDoneMsg(context);
    }

    public static String getDeploymentPrefix() {
        return Constants.DEPLOY_PREFIX;
    }

	public static Long getTransactionIdFromArchive(boolean isAppSync, DeploymentContext context) {

		EnumeratedDeploymentTypes dType = context.getDeploymentType();
		EnumeratedDeploymentModes mode = context.getDeploymentMode();
		Path path = null;
		String prefix = null;
		// Active, master and standalone nodes read the archive from the deploy prefix; other nodes
		// use /mnt/disk0/ only when becoming standalone with isBreakRsyncIncompatible true, and
		// /tmp/ in every other case.
		if (mode == EnumeratedDeploymentModes.HA_ACTIVE || mode == EnumeratedDeploymentModes.CLUSTER_MASTER ||
				mode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			prefix = Constants.DEPLOY_PREFIX;
		} else if ((dType != null && (dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE ||
				dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) &&
				isBreakRsyncIncompatible(context)) {
			prefix = "/mnt/disk0/";
		} else {
			prefix = "/tmp/";
		}
		// App sync reads the success archive instead of the regular one.
		if (isAppSync){
			path = Paths.get(prefix, Constants.SUCCESS_ARCHIVE_NAME);
		} else {
			path = Paths.get(prefix, Constants.ARCHIVE_NAME);
		}
		String transactionId = FileOperations.findTransactionIdFromPolicyBundleTar(path.toAbsolutePath().toString());
		Long id = null;
		try {
			// A transaction id that is missing or not numeric is logged and leaves the result
			// null.
			id = Long.parseLong(transactionId);
		} catch (Exception ex) {
			logger.error(ex);
		}
		logger.debug("The transaction id from " + path + " is " + id);
		setTransactionIdInContext(context, id);
		return id;
	}

	private static void setTransactionIdInContext(DeploymentContext context, Long transactionId) {
		long tid = context.getTransactionId();
		// An id already in the context is never overwritten; a null id leaves it at zero.
		if (tid == 0L) {
			logger.debug("Transaction-id is not set yet. Fetching it from the downloaded archive");
			if (transactionId != null) {
				logger.debug("Setting transaction-id to " + transactionId);
				context.setTransactionId(transactionId);
			}
		}
	}

	public static String handleArchiveDeploymentDb(DeploymentContext context) {

		EnumeratedDeploymentTypes deploymentType = context.getDeploymentType();
		context.getDeploymentMode();
		Long transactionId = DeploymentHelper.getTransactionIdFromArchive(
				(deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
				, context);
		String relocated = "";

		// SSP-only deployments use their own DB file name under the same per-transaction
		// directory.
		if (deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			relocated = getDeploymentPrefix()+ "db" + "/" + transactionId +
					"/" + Constants.DB_NAME_SSP_ONLY_DEPLOY;
		} else {
			relocated = getDeploymentPrefix() + "db" + "/" + transactionId +
					"/" + Constants.DB_NAME;
		}

		logger.debug("in handleArchiveDeploymentDb, db path is :" + relocated);
		// A path beginning with /ngfw is returned without that leading part; any other path is
		// returned as built.
		if (relocated.startsWith("/ngfw")) {
			return relocated.substring("/ngfw".length());
		} else {
			return relocated;
		}

	}

	/**
	 * The rollback time is stored as epoch milliseconds in string form.
	 */
	public static void updateRollbackParams(DeploymentContext context) {
		context.put("ROLLBACK_INITIATED", String.valueOf(System.currentTimeMillis()));
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	}

	public static void updateRollbackParamsWithMessage(DeploymentContext context, String message) {
		context.put("ROLLBACK_MESSAGE", message);
		updateRollbackParams(context);
	}
}

/*
 * Brings the CD component back up after a process restart, running once on its own thread. It
 * first blocks until the device mode can be determined, then retries cluster registration and
 * reports initialization to CCM. Next it marks as failed any deployment or node-join left in
 * progress and kills a leftover Policy Apply process whose PID was stored. It then releases the
 * cluster hold on a master or active node, re-registers the heartbeat with the peer and queries
 * Lina for interface changes. Finally it replays a pending app sync event and resumes node
 * auto-rejoin. One Context instance is passed through all of these steps, and the steps must run
 * in this order because the last ones depend on ftdEventProcessor being set.
 */
package com.cisco.ngfw.cd;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.database.NodeJoinContextDBHandler;
import com.cisco.ngfw.cd.database.NodeJoinContextRecord;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHeartBeatCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.IdleContext;
import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImplSupportingInterfaceUpdates;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.NodeAutoRejoinState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatus.Status;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CdStartupThread implements Runnable {

	static Logger logger = Logger.getLogger(CdStartupThread.class);
	/**
	 * Stays null until run() assigns it, and checkAndSimulateEndConfigSeq dereferences it, so that
	 * method may only be called after the assignment in run().
	 */
	FTDEventProcessor ftdEventProcessor = null;

	@Override
	public void run() {
		// Set when either the latest deployment or the latest node-join was still INPROGRESS; only
		// this flag decides whether the cluster hold is released further down.
		boolean deployWasInProgress = false;
		try {
            //needed to hold the deployment context
            Context context = new IdleContext();
            // Blocks, polling once per second, until the HA state reports CD as initialized; the
            // same context object is then handed to every later handler call.
            EnumeratedDeploymentModes deviceMode = determineDeviceMode(context);
            //Retry cluster registration until it succeeds
            while (!registerForClusteringMessages(context)) {
            	Thread.sleep(30000L); //wait for 30 sec
            	logger.error("CD initialization failed for Cluster-Registration-Request and response. Retrying.");
            }
            ftdEventProcessor = FTDEventProcessor.getInstance();
            CDInitializationStatus cdInitializationStatus = new CDInitializationStatus();
            // Modes outside the five mapped ones yield a null state here.
            cdInitializationStatus.setCdState(getCDInitializationState(deviceMode));
            cdInitializationStatus.setStatus(CDInitializationStatus.CD_INITIALIZATION_STATUS.COMPLETED);
            sendCDStatusToCCM(cdInitializationStatus);
            DeploymentContext deploymentContext = null;
            // Only the newest deployment record is examined. If its stored type name is not an
            // EnumeratedDeploymentTypes constant, valueOf throws and the outer catch skips every
            // remaining step.
            DeploymentContextRecord deploymentContextRecord = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
            if (deploymentContextRecord != null) {
            	deploymentContext = DeploymentContextDBHandler.getInstance().fetchDeploymentContextFromRecord(deploymentContextRecord.getTransactionId(),deploymentContextRecord.getSequenceId(), EnumeratedDeploymentTypes.valueOf(deploymentContextRecord.getDeploymentType()));
            	// The status string is compared, ignoring case, with the string form of
            	// INPROGRESS, so only an unfinished deployment is failed.
            	if ( (null != deploymentContext) && deploymentContext.getDeploymentStatus().equalsIgnoreCase(Status.INPROGRESS.toString())) {
            		deployWasInProgress = true;
            		failOngoingDeployment(deploymentContext, deploymentContextRecord);
            	}
            }

            NodeJoinContext nodeJoinContext = null;
            NodeJoinContextRecord nJContextRecord = NodeJoinContextDBHandler.getInstance().fetchLatestNodeJoinContext();
            if(nJContextRecord != null) {
                nodeJoinContext = NodeJoinContextDBHandler.getInstance().fetchNodeJoinContextById(nJContextRecord.getId());

                if( null != nodeJoinContext){
                    // Whenever a node-join context exists, it replaces the deployment context,
                    // even if it is not in progress, so the later cluster hold release uses the
                    // node-join context.
                    deploymentContext = nodeJoinContext;
                    if( nodeJoinContext.getDeploymentStatus().equalsIgnoreCase(Status.INPROGRESS.toString())){
                        deployWasInProgress = true;
                        logger.info("Previous NodeJoin with transactionId "+nJContextRecord.getTransactionId()
                                +" is incomplete, setting to failed");
                        nodeJoinContext.setDeploymentStatus(Status.FAILURE.toString());
                        NodeJoinContextDBHandler.getInstance().saveNodeJoinContext(nodeJoinContext);
                    }
                }
            }

            StateStore stateStore = StateStore.getStateStoreInstance();
            // The PID of a Policy Apply process started by the previous run is read from the state
            // store. It is killed with kill -9, and waitFor blocks until the kill command exits.
            // Any failure is only logged and startup continues.
            Integer pid = stateStore.load(stateStore.getStorePath("CURRENT_PROCESS_PID"), Integer.class);
            if(pid != null){
                logger.info("Killing Policy Apply process triggered as part of the previous deployment");
                try {
                    String cmd = "kill -9 "+pid;
                    Process process = Runtime.getRuntime().exec(cmd);
                    int exitCode = process.waitFor();
                    logger.info("Command:"+cmd+" -  Received Exit Code:"+exitCode);
                }
                catch (Exception e) {
                    logger.error("Failed to kill Policy Apply process");
                }
            }

           // Release the cluster hold if a deploy was in progress when the manager went down
            if(deployWasInProgress && (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER || deviceMode == EnumeratedDeploymentModes.HA_ACTIVE)) {
            	logger.info("Releasing clusterHold in CdStartupThread");
                DeploymentHelper.releaseClusterHold(deploymentContext, false, Constants.DEFAULT_CMD_TIMEOUT);
            }
            int peerNodeId = DeploymentHelper.getPeerNodeId();

            // The handler registered for this message type must be a
            // ClusterHeartBeatCommandHandler; otherwise the cast throws and the outer catch
            // abandons startup.
            ClusterHeartBeatCommandHandler hbMsgHandler = (ClusterHeartBeatCommandHandler)CdMessageTypes.CLUSTER_HEARTBEAT_REQ_COMMAND.getCdMessageHandler();
            // Both keys are put before sending so the heartbeat handler can read the peer id and
            // the restart flag from the context.
            context.put("DC_PEER_NODE_ID", peerNodeId);
            context.put("NGFW_MANAGER_RESTARTED", true);
            logger.debug(String.format("Sending %s request to peerCD with nodeId=%d", "Cluster-Register-Heartbeat", peerNodeId));
            // The response map is ignored; only the act of sending matters here.
            hbMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            LinaCommunicatorImplSupportingInterfaceUpdates.getInstance().sendLinaInterfaceChangesQueryToLina();

            // Defaults to "90". A non-numeric value makes parseInt throw, which skips app sync
            // replay and rejoin resumption.
            String clusterHeartBeatWaitTimeStr = NgfwMgrPropUtil.getProperty("slave.heartbeat.wait.time", "90");
            int clusterHeartBeatWaitTime = Integer.parseInt(clusterHeartBeatWaitTimeStr);
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHeartbeatWaitSeconds(clusterHeartBeatWaitTime);
            /*
             * Push any pending app sync notification event to the
             * FTDEventProcessor queue so it gets evaluated after startup.
             */
            if (null != context.get("APP_SYNC_NS")) {
                ftdEventProcessor.processEvent((MessageType)context.get("APP_SYNC_NS"));
            }

            // Runs last because it relies on ftdEventProcessor having been assigned above.
            checkAndSimulateEndConfigSeq();
        } catch (Exception e) {
            System.err.println(e.getStackTrace());
            logger.error("Exception while initializing CD", e);
        }
    }

	/**
	 * If the process restarted during NodeAutoRejoin retries, marks the saved state as restarted
	 * and pushes a simulated End-Config-Sequence to the FTDEventProcessor to continue the rejoin.
	 */
	private void checkAndSimulateEndConfigSeq() {
		//Check file presence.
		NodeAutoRejoinState nodeAutoRejoinState = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
		// Resumes only when the current retry lies in 1..max. For example, with max 3, a current
		// retry of 2 resumes, while 0 (not started) or 4 (exhausted) does nothing.
		if (nodeAutoRejoinState != null
				&& nodeAutoRejoinState.getCurrentRetry() > 0
				&& nodeAutoRejoinState.getCurrentRetry() <= nodeAutoRejoinState.getMaxRetryCount()) {
			logger.info("Since, process restarted during NodeAutoRejoin retries, updating NodeAutoRejoinState with restart=true");
			// The restart flag is persisted before the simulated event is pushed, so the rejoin
			// processing sees restart=true in the saved state.
			nodeAutoRejoinState.setRestart(true);
			StateStore.getStateStoreInstance().saveNodeAutoRejoinState(nodeAutoRejoinState);

			logger.info("Process restarted during NodeAutoRejoin. Hence need to continue with NodeAutoRejoin");
			logger.info("Simulating End-Config-Sequence using NodeAutoRejoinState-file");

			ClusteringMessage clusteringMessage = new ClusteringMessage();

			// Only the max retry count and the wait time are carried over; the current retry count
			// stays in the state file.
			clusteringMessage.setSlaveNodeRejoinRetryCount(nodeAutoRejoinState.getMaxRetryCount());
			clusteringMessage.setSlaveNodeRejoinRetryWaitTime(nodeAutoRejoinState.getRetryWaitTime());
			logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage, "This is what is formed"));

			MessageType endConfigSeqMsg = new MessageType();
			endConfigSeqMsg.setName("End-Config-Sequence");
			// The message is marshalled to XML and the clustering wrapper tags are stripped, so
			// the content matches what a real End-Config-Sequence carries.
			String content = StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(clusteringMessage));
			endConfigSeqMsg.setContent(content);

			logger.info("Pushing the simulated End-Config-Seq to FTDEventProcessor");
			ftdEventProcessor.processEvent(endConfigSeqMsg);
		}
	}

	//During CD startup, if ongoing deployment is found in DB we need to fail it
    private void failOngoingDeployment(DeploymentContext deploymentContext,
                            DeploymentContextRecord deploymentContextRecord) {
		// Marks the context FAILURE, persists it, then reports a FAILURE status for the same
		// transaction id.
		logger.info("Previous deployment with transactionId " + deploymentContextRecord.getTransactionId() + " is incomplete, setting to failed");
		deploymentContext.setDeploymentStatus(Status.FAILURE.toString());

		DeploymentStatus deploymentStatus = new DeploymentStatus();
		deploymentStatus.setStatus(Status.FAILURE);
		deploymentStatus.setTransactionId(deploymentContext.getTransactionId());
		deploymentStatus.setTimestamp(System.currentTimeMillis());

		// A manual rollback also removes the rollback lock file so a new rollback can start, and
		// records the failure time as the rollback end timestamp. A failed delete is only logged.
		if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {
		    deploymentStatus.setLog("Policy rollback failed due to process restart. Please retry.");
		    List<File> fileListToDel = new ArrayList<File>();
		    fileListToDel.add(new File(Constants.MANUAL_ROLLBACK_LOCK_FILE));
		    try {
		    	FileOperations.deleteFiles(fileListToDel);
		    } catch (IOException e) {
		    	logger.error("Error while deleting manual rollback lock file.", e);
		    }
		    deploymentContext.put("POLICY_ROLLBACK_END_TIMESTAMP", deploymentStatus.getTimestamp());
		} else {
		    deploymentStatus.setLog("Deployment failed due to process restart. Please retry.");
		}

		// Saved before the status is sent, so the stored state already shows FAILURE when the
		// status goes out.
		DeploymentContextDBHandler.getInstance().saveDeploymentContext(deploymentContext);

		DeploymentHelper.sendDeploymentStatus(deploymentStatus, deploymentContext);
	}

    /**
     * Returns true only when the register response carries a non-empty event channel; run() keeps
     * retrying on false.
     */
    private boolean registerForClusteringMessages(Context context) {
    	try {
    		CdMessageHandler cdMessageHandler = CdMessageTypes.CLUSTER_REGISTER_REQUEST.getCdMessageHandler();
    		// Waits with a timeout of 300 for the response.
    		Map<String, Object> clusterRegResponseMap = cdMessageHandler.sendCommandAndGetResponse(context, 300);
    		// A null map or a missing response entry counts as failure, which triggers another
    		// attempt after 30 s.
    		if (null == clusterRegResponseMap || null == clusterRegResponseMap.get("Cluster-Register-Response")) {
    			return false;
    		}
    		ClusteringMessage cmdResponse = (ClusteringMessage)clusterRegResponseMap.get("Cluster-Register-Response");
    		if ((cmdResponse.getEventChannel() != null) && !(cmdResponse.getEventChannel().isEmpty())) {
    			return true;
    		}
		} catch (InterruptedException e) {
			logger.error("Interrupted exception while initializing CD", e);
			// An interrupt returns true, which ends the retry loop instead of retrying.
			return true;
		} catch (MessageHandlerException e) {
			logger.error("Message handler exception while initializing CD", e);
			return false;
		} catch (Exception e) {
			logger.error("Exception while initializing CD", e);
			return false;
		}
		// Reached when the response arrived but its event channel is null or empty.
		return false;
	}

	private EnumeratedDeploymentModes determineDeviceMode(Context context) throws MessageHandlerException, TimeoutException, InterruptedException {
		// Used only for the debug log; the loop below has no upper bound.
		int count = 0;
        Map<String, ParseOutput> parseOutputMap = DeploymentHelper.determineDeviceVariables(context);
        boolean isCdInitialized = DeploymentHelper.updateHaStateFileAndContextObject(parseOutputMap, context);
        // Re-reads the device variables each second until updateHaStateFileAndContextObject
        // reports CD initialized.
        while (!isCdInitialized) {
        	count++;
        	logger.debug("Retry count: " + count + " to check CdInitialization Status");
        	Thread.sleep(1000L);
        	parseOutputMap = DeploymentHelper.determineDeviceVariables(context);
        	isCdInitialized = DeploymentHelper.updateHaStateFileAndContextObject(parseOutputMap, context);
        }

        // The mode is read back from the HaState in the store rather than from parseOutputMap.
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        return haState.getRuntimeCdMode();
    }

	/**
	 * Maps single, HA active/standby and cluster master/slave modes to their init states; any
	 * other mode, or null, returns null.
	 */
	private CDInitializationStatus.CD_INITIALIZATION_STATE getCDInitializationState(EnumeratedDeploymentModes deviceMode) {
    	CDInitializationStatus.CD_INITIALIZATION_STATE state = null;
    	if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
    		state = CDInitializationStatus.CD_INITIALIZATION_STATE.INIT;
    	} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE) {
    		state = CDInitializationStatus.CD_INITIALIZATION_STATE.ACTIVE_INIT_STATE;
    	} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY) {
    		state = CDInitializationStatus.CD_INITIALIZATION_STATE.STANDBY_INIT_STATE;
    	} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
    		state = CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_MASTER_INIT_STATE;
    	} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
    		state = CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_SLAVE_INIT_STATE;
    	}
		return state;
    }

    private void sendCDStatusToCCM(CDInitializationStatus cdInitializationStatus) {
        // Sent through the message router's CCM communicator.
        DeploymentHelper.getMsgRouter().getCcmCommunicator().sendCDInitializationStatusMessage(cdInitializationStatus);
	}

}

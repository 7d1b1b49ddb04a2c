/*
 * Drives the cluster-wide application config apply step of a deployment state machine. It
 * broadcasts an apply request to peer units through the Lina communicator, then handles per-node
 * success and failure replies, delivery confirmations, delivery failures and peers leaving.
 * Successes and failures are tracked in two node-id sets that each new request clears. Most
 * outcomes end by queueing a ResponseTrigger on the shared deque or by sending an app-sync-done
 * message to Lina. Behaviour branches on shared singletons: whether HA setup is in progress, the
 * deployment mode, and the rejoin config-sync flag that gotoLinaConfigApplyState sets and
 * handlePeerNodeLeave reads and clears.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterAppConfigApplyActions extends CommunicatorAwareAction implements Action1<String>{
	private static final Logger logger = Logger.getLogger(ClusterAppConfigApplyActions.class);
	/**
	 * Node ids that reported a successful apply in the current round; its size is compared with
	 * the slave count to decide when the round is complete.
	 */
	private Set<Integer> successNodeSet = new HashSet<Integer>();
	/**
	 * Node ids that reported a failed apply in the current round; gotoLinaConfigApplyState copies
	 * it into the deployment failure messages before both sets are cleared.
	 */
	private Set<Integer> failureNodeSet = new HashSet<Integer>();

	public ClusterAppConfigApplyActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	/**
	 * Starts a new round, emptying both node sets first so replies to an earlier request cannot
	 * count toward this one. The path sent comes from the clustering globals, not from fileName,
	 * which is only logged, and no transaction id is attached.
	 */
	@Override
	public void doIt(String fileName) {
		HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet,failureNodeSet);
		logger.debug("Sending message to other CDs for appconfig apply request with fileName =" + fileName);
		getLinaCommunicator().sendClusterAppConfigApplyRequest(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName(), null, null, null);
	}

	/**
	 * Same broadcast as doIt, but with a transaction id. A null or non-numeric transactionId, for
	 * example "abc", leaves trId null, so the request goes out without one instead of failing.
	 */
	public void sendClusterAppConfApplyRequestOnKp(String fileName, String transactionId){
		HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet,failureNodeSet);
		logger.debug("Sending message to other CDs for appconfig apply request with fileName =" + fileName);
		Long trId = null;
		try{
			if(null != transactionId)
				trId = Long.parseLong(transactionId);
		}catch(Exception e){
			logger.debug("TransactionId not found");
		}
        getLinaCommunicator().sendClusterAppConfigApplyRequest(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName(), null, null, trId);
    }

	/**
	 * Reports a peer's unarchive failure through the common failure path.
	 */
	public void handleClusterAppUnArchiveFailure(String nodeId){
		String message = " Cluster App Un Archive failure on Standby/Slave Unit Node Id: "+ nodeId;
		handleFailure(nodeId,message);
	}

	/**
	 * A null request id means the delivery confirmation has not arrived, so no reply accounting is
	 * done yet. The one exception is the node being synced during rejoin config sync: it is
	 * reported as a sync failure and the flag is cleared.
	 */
	public void handlePeerNodeLeave(String nodeId){
		String message = " Peer node left during cluster app config application state " + nodeId;
		if(getRequestId() == null){
			logger.trace("Peer node left but we have not yet received cluster-msg-delivery confirmation, returning early");

			if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isConfigSyncDuringNodeRejoin() && Integer.parseInt(nodeId) ==DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId()){
					handlePeerAppConfigFailureInConfigSync("node state disabled for node before config sync " + nodeId, nodeId, false);
					ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setConfigSyncDuringNodeRejoin(false);
			}
			return;
		}
		logger.info(message);
		int nodeIdInt = Integer.parseInt(nodeId);
		//1. HA active with setup in progress and a peer node left: goto end deployment notification
		EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		 // On an active HA unit with HA setup in progress, any peer other than this unit leaving
		 // ends the deployment; otherwise the departure only triggers a recheck of the collected
		 // replies.
		 if(EnumeratedDeploymentModes.HA_ACTIVE == deploymentMode &&
				 DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() && nodeIdInt != DeploymentInfo.getDeploymentInfo().getNodeId()){
					insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION)));

		 }else{
		//2. Rest of the cases
			handleClusterAppConfigSuccessAndFailureResponses(nodeId);
		 }
	}

	/**
	 * Common failure path. Any earlier app-config failure message in the globals is prepended with
	 * a newline. In a normal deployment the node is recorded as failed with a rollback note added;
	 * while HA setup is in progress only app-sync-done status 2 is sent to Lina for that node.
	 */
	public void handleFailure(String nodeId, String msg){
		StringBuilder message = new StringBuilder();
		if(null != ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg())
			message.append(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg()).append("\n");
		message.append(msg);

		if(!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()){
			message.append(" \n Need to do App/Sensor Configuration Rollback");
			handlePeerConfigApplicationFailureInNormalDeployment(nodeId,message.toString());
		}else{
			getLinaCommunicator().sendClusterAppSyncDone(2,Integer.parseInt(nodeId));
		}
	}

	/**
	 * Marks the peer HA_STATE_PEER_FAILED toward Lina and CCM, passing along a trigger that
	 * carries an empty deployment status as a string map and moves the machine to the deployment
	 * end notification state.
	 */
	public void handlePeerAppConfigFailureInConfigSync(String message, String nodeId, boolean sendCCM){
		logger.error(message);
		HashMap<String, String> stringHashMap = new HashMap<String, String>();
		stringHashMap.putAll(HelperUtils.getEmptyDeploymentStatus().convertToMap());
		final ResponseTrigger clusterEndNotificationTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE), HashMapStringWrapper.class, new HashMapStringWrapper(stringHashMap));
		sendHaNodeStatusToLinaAndCcmOnSyncFailure(HaNodeState.HA_STATE_PEER_FAILED, clusterEndNotificationTrigger, Integer.parseInt(nodeId));
	}

	public void handleClusterAppConfigFailure(String nodeId) {
		String message = " Cluster App Config failure on Standby/Slave Unit Node Id: "+nodeId;
		handleFailure(nodeId,message);
	}

	/**
	 * Records the failed node and lowers the node count by one. On an active HA unit the
	 * deployment fails: status 2 is sent and a ROLLBACK_APP trigger is queued with the failed list
	 * appended, e.g. "...slave nodes:[3]". Otherwise the node is expelled by the name mapped to
	 * its id, and the round continues with the remaining replies.
	 */
	public void handlePeerConfigApplicationFailureInNormalDeployment(String nodeId, String errorMessage){
		logger.debug("App Config Apply Failure for the standby/slave Node: "+nodeId);
		failureNodeSet.add(Integer.parseInt(nodeId));
		logger.debug("FailureNodeSet for Cluster App Config Responses:"+failureNodeSet);
		DeploymentInfo.getDeploymentInfo().setNumberOfNodes(DeploymentInfo.getDeploymentInfo().getNumberOfNodes() -1);
		String errorString = null;
		if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE){
				errorString = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg();
				sendAppSyncDoneMessage(2,Integer.parseInt(nodeId));
				errorMessage = errorMessage + " \n App/Sensor config apply fails on following slave nodes:"+failureNodeSet;
				handleFailureMessages(errorMessage, EnumeratedTrigger.ROLLBACK_APP,errorString);
		}else{
				//expel the failed node, then check the collected responses
				getLinaCommunicator().sendClusterNodeExpulsionRequest(DeploymentInfo.getDeploymentInfo().getClusteringMapNodeIdToNodeName().get(nodeId).toString());
				handleClusterAppConfigSuccessAndFailureResponses(nodeId);
		}
	}

	/**
	 * sp holds the delivered node count first and the message id second. Setting the request id
	 * here is what handlePeerNodeLeave tests for. When a broadcast reached no slave the count is
	 * 1, no reply will ever come, so completion is checked at once with this unit's own id.
	 */
	public void handleMessageDeliveryConfirmation(StringPair sp){
		String numOfNodes = sp.getFirst();
		String msgId = sp.getSecond();

		boolean isMsgUnicast = getLinaCommunicator().isMessageUnicast(msgId);
		setRequestIdFromMsgDeliveryConfirmation( numOfNodes,  msgId);

		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		deploymentInfo.setNodeCountFromClusterMsgDeliveryMessage( numOfNodes,  isMsgUnicast);
		if (!isMsgUnicast && deploymentInfo.getNumberOfNodes() == 1){
			logger.trace("Request was not unicast and we failed to deliver message to any slave");
			handleClusterAppConfigSuccessAndFailureResponses(String.valueOf(deploymentInfo.getNodeId()));
		}
	}

	/**
	 * Counts a peer's success, then checks whether the round is complete.
	 */
	public void handleClusterAppConfigSuccess(String nodeId){
		logger.debug("App Config Apply Success for the standby/slave Node: "+nodeId);
		successNodeSet.add(Integer.parseInt(nodeId));
		logger.debug("successNodeSet for Cluster App Config Responses:"+successNodeSet);
		handleClusterAppConfigSuccessAndFailureResponses(nodeId);
	}

	/**
	 * The round completes when the success count equals the slave count, or during HA setup as
	 * soon as the reply concerns the node being synced. Example: with 3 slaves and successes from
	 * nodes 2 and 3 the size is 2 and nothing happens; a success from node 4 makes it 3, so status
	 * 1 is sent, the state advances and the request leaves the message map. Failed nodes never
	 * enter the success set.
	 */
	public void handleClusterAppConfigSuccessAndFailureResponses(String nodeId){
		logger.trace("SuccessNodeSet:"+successNodeSet);
		logger.trace("NodeNameToNodeIdMap:"+DeploymentInfo.getDeploymentInfo().getClusteringMapNodeNameToNodeId());
		logger.trace("NodeIdToNodeNameMap:"+DeploymentInfo.getDeploymentInfo().getClusteringMapNodeIdToNodeName());
		logger.trace("Number of slaves: "+DeploymentInfo.getDeploymentInfo().getNumberOfSlaveNodes());
		if(successNodeSet.size() == DeploymentInfo.getDeploymentInfo().getNumberOfSlaveNodes() || (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() && (Integer.parseInt(nodeId) == DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId()))){
			sendAppSyncDoneMessage(1,Integer.parseInt(nodeId));
			gotoLinaConfigApplyState();
			removeRequestFromMsgMap();
		}
	}
	/**
	 * Builds a FAILURE DeploymentStatus and queues it under the given trigger. Error code, string
	 * and positional arguments come from the deserialized hash when it is non-null; otherwise only
	 * the error string is set, from appSyncFailureMsg. The transaction id is read from the stored
	 * StartDeployment, which must already be set.
	 */
	public void handleFailureMessages(String errorMessage, EnumeratedTrigger triggerToFire,String appSyncFailureMsg) {
		logger.error(errorMessage);
		DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
		deploymentStatusMessage.setLog(errorMessage);
	    deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
	    HashMap<String,String > hm = StringUtils.deserializeAndReturnHash();
		if(null != hm){
			deploymentStatusMessage.setErrorCode(hm.get("errorCode"));
			deploymentStatusMessage.setErrorString(hm.get("errorString"));
			deploymentStatusMessage.setPosArguments(hm.get("posArguments"));
		}else{
			deploymentStatusMessage.setErrorString(appSyncFailureMsg);
		}
	    deploymentStatusMessage.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
	    deploymentStatusMessage.setLinaOutput("");
	    ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(triggerToFire),DeploymentStatus.class,deploymentStatusMessage);
		insertResponseTriggerIntoQ(trigger);
	}

	/**
	 * Lina could not deliver the apply request. The request is dropped and status 1 is sent for
	 * this unit. A BECOME_STAND_ALONE deployment fails with ROLLBACK_APP; any other type, or none,
	 * stores the undelivered node count and goes on with this unit's config only.
	 */
	public void handleClusterMsgDeliveryFailureMessage(StringPair sp) {
		String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType() ;
		String nodeCount = sp.getFirst();
		String msgId = sp.getSecond();

		removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
		sendAppSyncDoneMessage(1,DeploymentInfo.getDeploymentInfo().getNodeId());

		// valueOf throws if a non-null type names no EnumeratedDeploymentTypes constant.
		if(deploymentType != null && EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE) {
		  handleFailureMessages("Primary device not able to reach Secondary device. Cluster Message Delivery failure for ClusterAppConfApplyRequestMessage; Skipping all config apply process and sending FAILURE deployment status to FMC; User can use BECOME_STAND_ALONE_FORCE to make this device to BECOME_STAND_ALONE mode",
		    		EnumeratedTrigger.ROLLBACK_APP, ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppConfFailureMsg() );
		}
		else {
		  logger.error("Cluster Message Delivery failure for clusterAppConfigApplyRequest; Slave/Standby Units config apply would be skipped. Only Masters/Active Device configs will be applied");
		  ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNodeCountFromMessageDeliveryFailure(Integer.parseInt(nodeCount));
		  gotoLinaConfigApplyState();
		}
	}

	/**
	 * Logs, then forwards the status and node id to Lina unchanged.
	 */
	public void sendAppSyncDoneMessage(int status, int nodeId) {
		logger.debug("Sending App Sync Done for Node ID "+nodeId);
		getLinaCommunicator().sendClusterAppSyncDone(status,nodeId);
	}

	/**
	 * Leaves the apply step. The failure list is saved into the globals before both sets are
	 * cleared, since clearing would lose it. A normal deployment queues
	 * APPLY_APP_CONFIG_APPLICATION_SUCCESS with the stored StartDeployment; during HA setup no
	 * trigger is queued and the rejoin config-sync flag is set instead, which handlePeerNodeLeave
	 * checks.
	 */
	public void gotoLinaConfigApplyState(){
		if(failureNodeSet.size() > 0){
			logger.debug("App/Sensor Config Apply failed on following slave Nodes:"+failureNodeSet);
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setDeploymentFailureMessages("App/Sensor Config Apply failed on following Nodes:"+failureNodeSet);
		}
		HelperUtils.clearClusterSuccessAndFailureNodeSets(successNodeSet,failureNodeSet);
		if(!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()){
			logger.trace("This is a regular deployment proceeding to Lina config application");
			ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIG_APPLICATION_SUCCESS),StartDeployment.class,ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment());
			insertResponseTriggerIntoQ(trigger);
		}else{
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setConfigSyncDuringNodeRejoin(true);
			logger.info("Waiting for lina config sync to happen to new node");
		}
	}
	/**
	 * Only ends the deployment while HA setup is in progress; in a normal deployment the failure
	 * is just logged.
	 */
	public void handleAppSyncDoneFailureResponseFromLina(String appSyncDoneResponseStatus ) {
		logger.error("Received app-sync-done failure with status:"+appSyncDoneResponseStatus+" from LINA during AppSync/NewNode join process. New Node lost connectivity with Master now. Please check SlaveNode logs for more details");
		if(DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
		  ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
		  insertResponseTriggerIntoQ(trigger);
		}
	}

	/**
	 * HelperUtils builds the end-notification trigger from the Lina error message; it is queued as
	 * returned.
	 */
	public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage){
		insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
	}

	/**
	 * The HA bootstrap state is set to PAIRED before the end notification is queued, so the
	 * pairing is recorded before the state machine moves on.
	 */
	public void handleEndDeploymentNotificationMessageFromStandby(){
		HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
		ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
        insertResponseTriggerIntoQ(trigger);
	}
}

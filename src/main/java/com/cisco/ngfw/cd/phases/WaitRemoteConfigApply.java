/*
 * Blocks the active node's deployment until the peer reports the result of its application-config
 * apply, then decides whether deployment goes on. phaseExecute returns at once when the peer is
 * not alive, when the Lina file copy failed during break, or when a response status is already in
 * the context; otherwise it waits on phaseWaitNotify. handleFtdEvent and
 * handleAbortHaDeploymentInPhase record the outcome in isError and the context, then call
 * signalDone to release that wait. postProcess resets isError for the next run. getRollbackPhases
 * picks the rollback phase set and, for an HA active node that failed itself, asks the peer to
 * roll back.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Asynchronous wait for the remote node's config apply.
 * 
 * The main execution thread goes into a wait state
 * and is released when either a Cluster-App-Conf-Apply-Response
 * or a Cluster-App-UnArchive-Response arrives, or when
 * an error is signalled.
 *
 * On failure in the active node, a
 * Cluster-App-Conf-Rollback-Request is sent to the remote node.
 *
 */
public class WaitRemoteConfigApply extends AbstractDeploymentPhase{

	private static final Logger logger = Logger.getLogger(WaitRemoteConfigApply.class);

	/**
	 * Pairs holdTillDone in phaseExecute with signalDone in the handlers; the wait and its release
	 * meet only because both use this one instance.
	 */
	private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();

	/**
	 * Written by the handlers and read by phaseExecute after the wait. It starts false, so a wait
	 * released by a successful apply response lets deployment continue.
	 */
	private boolean isError = false;

	@Override
	public void onError(String error, DeploymentContext context) {

	}

	@Override
	public boolean phaseExecute(){

		boolean continueDeployment = false;

		try{

			// With no live peer, no response is expected, so the phase passes instead of waiting.
			if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
				logger.info("Peer is not alive, hence not waiting for Cluster-App-Conf-Apply-Response from standby");
				return true;
			}

			// If LinaFileCopy to standby failed during break, then don't wait ClusterAppConfApplyResponse from standby
			if (DeploymentHelper.hasLinaFileCopyFailedDuringBreak(deploymentContext)) {
				logger.info("LinaFileCopy to standby failed during break. Not waiting for Cluster-App-Conf-Apply-Response from standby");
				return true;
			}

			DeploymentContext context = getDeploymentContext();

			// A status under this key means the outcome is already known, for example one stored
			// by processClusterAppUnarchiveResponse, so the phase decides without waiting.
			if (context.containsKey("DC_APP_CONF_APPLY_RESPONSE_STATUS")) {

				Integer appConfApplyStatus = (Integer) context.get("DC_APP_CONF_APPLY_RESPONSE_STATUS");

				logger.info("AppConf Apply Response already received and processed with status:" + appConfApplyStatus);

				// Status 1 counts as success only if no handler flagged an error. For example,
				// status 1 stored from an unarchive response still fails, because that handler
				// always sets isError; any other status fails.
				if (appConfApplyStatus.intValue() == 1 && !isError) {

					logger.info("Cluster App Conf success in WaitRemoteConfigApply phase");

					return true;

				} else {

					logger.info("Cluster App Conf failure in WaitRemoteConfigApply phase");
					// putIfAbsent keeps a reason that is already set, such as an abort message
					// name.
					deploymentContext.putIfAbsent("FAILURE_REASON", "Cluster App Conf failure in WaitRemoteConfigApply");
					return false;
				}	
			}
			else {

				logger.info("WaitRemoteConfigApply Phase - Going into an infinite wait, to process events");
				// Returns once a handler calls signalDone. The status key can still be missing
				// afterwards, for example when an abort or a peer-failed event caused the release,
				// and that case is logged.
				phaseWaitNotify.holdTillDone();
				if (!context.containsKey("DC_APP_CONF_APPLY_RESPONSE_STATUS")) {
					logger.error("Cluster hold timeout because APP_CONF_APPLY_RESPONSE is not received");
				}
				logger.info("WaitRemoteConfigApply Phase - Out of the infinite wait");
			}
			
		} catch(InterruptedException e) {
			// An interrupted wait counts as failure, so deployment stops.
			logger.debug("WaitRemoteConfigApply Phase is interrupted");
			isError = true;
		}

		logger.info("WaitRemoteConfigApply Phase is stopping.");

		// After a wait, the result rests only on isError: an apply response the helper reported as
		// failing leaves it true and returns false.
		if(isError) {
		
			logger.error("WaitRemoteConfigApply Phase is notified with an error");
			continueDeployment = false;
		} else {
			logger.info("WaitRemoteConfigApply Phase is notified without any error. Send AppSyncDone to Lina");
			continueDeployment = true;
		}
		
		return continueDeployment;
	}

	@Override
	public void postProcess() {
		super.postProcess();
		// Reset so a later run of this phase object does not inherit this run's failure.
		isError = false;
	}

	@Override
	public void handleFtdEvent(MessageType msg) {

		logger.debug("Received " + msg.getName() + " in WaitRemoteConfigApply Phase");

		// Events the helper marks as not relevant to this phase are dropped before isError or the
		// context is touched.
		boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.WAITREMOTECONFIGAPPLY.toString(), msg);

		if (isIgnorableEvent) {
			logger.info(String.format("Ignoring %s in %s",msg.getName(),Phases.WAITREMOTECONFIGAPPLY.toString()));
			return;
		}

		logger.debug("Received " + msg.getName() + " in WaitRemoteConfigApply Phase");
		switch(msg.getName()) {

		case "Cluster-App-Conf-Apply-Response":
			// The helper's result replaces isError outright. AppSyncDone is sent for success and
			// failure alike, and the marker key records that it was sent.
			isError = DeploymentHelper.processClusterAppConfApplyResponse(msg,deploymentContext);
			DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
			deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
			if(isError)
				DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, "Cluster-App-Conf-Apply-Response");
			break;	

		case "Cluster-App-UnArchive-Response":
			// Every unarchive response is treated as a failure. The rollback message is recorded
			// and the status stored, isError is set, and AppSyncDone is still sent.
			deploymentContext.put("ROLLBACK_MESSAGE",msg.getName());
			processClusterAppUnarchiveResponse(msg,deploymentContext);
			DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, "Cluster-App-UnArchive-Response");
			isError = true;
			DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
			deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
			break;	

		case "Cluster-Node-State-Event":
			// Only a peer-failed state matters here; other node states leave isError unchanged and
			// do not release the wait.
			if(DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_PEER_FAILED) {
				DeploymentHelper.handlePeerFailedNSEOnActive(msg, deploymentContext);
				isError = true;
			}
			break;

		default:
			logger.debug("Ignoring " + msg.getName() + " in WaitRemoteConfigApply Phase");
		}

		// Runs for every event that was not ignored, including unknown ones, and clears the
		// app-sync timeout and hold-type keys.
		deploymentContextCleanup(deploymentContext, msg.getName());

		// Releases the wait on any error or on either response. For example, a node state event
		// that is not peer-failed leaves phaseExecute waiting.
		if(isError || 
		"Cluster-App-Conf-Apply-Response".equals(msg.getName()) ||
		"Cluster-App-UnArchive-Response".equals(msg.getName())) {
			phaseWaitNotify.signalDone();
		}
	}

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

		if(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS){
			context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
			return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
		}

		// Only an HA active node whose own apply failed asks the peer to roll back, and the
		// rollback params are updated before the request goes out. App-sync deployments returned
		// above, so they never send the request.
		if( context.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE && 
		DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
			DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
			// Ask the remote node to roll back its app config as well
			MessageHelper.sendClusterAppConfRollbackRequest(context);
		}

		// Deployments that are not Lina-only choose a set by Util.isKP(); Lina-only deployments
		// use the Lina file rollback set.
		if(context.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			if(Util.isKP()) {
				return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_PLUS_LINA_FILE_COPY_ROLLBACK");
			} else {
				return DeploymentHelper.getRollbackPhases(context, "HA_ACTIVE_LINA_FILE_COPY_ROLLBACK");
			}
		} else {
			return DeploymentHelper.getRollbackPhases(context, "ACTIVE_LINA_ONLY_FILE_ROLLBACK");
		}
	}

	/**
	 * Adds the cluster tag if it is missing, unmarshals the XML into a ClusteringMessage, and
	 * stores the status and reason that phaseExecute checks before it waits.
	 */
	private void processClusterAppUnarchiveResponse(MessageType msg,DeploymentContext context) {

		logger.info("Handling Cluster App Conf Unarchive Response-" + msg);
		DeploymentHelper.addClusterTagifNotpresent(msg); 

		ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);

		// Only statuses 1 and 2 are stored. Any other status leaves the context unchanged, so
		// phaseExecute's early check does not see it. App-sync deployments keep their deployment
		// status here, and getRollbackPhases sets it to failure for them.
		if((responseMessage.getStatus() == 2)|| 
			(responseMessage.getStatus() == 1)) {
			if(context.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS )
				context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
			context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", Integer.valueOf(responseMessage.getStatus()));
			String statusReason = responseMessage.getStatusReason();
			context.put("DC_APP_CONF_FAILURE_MSG", statusReason);
		} else {
			logger.error("Bounds for " + msg.getName() + " were not met" 
			+ "Status:[" + responseMessage.getStatus() + "]");
		}
	}

	private void deploymentContextCleanup(DeploymentContext context,String message) {

		// The keys are removed whatever message arrived; a null context is skipped.
		if(context != null) {
			context.remove("DC_APP_SYNC_TIMEOUT");
			context.remove("Cluster Hold Type");
		}
	}

	@Override
	public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {

		// An abort marks failure and records the abort message name as the reason. It sets the
		// AppSyncDone marker without sending the message here, then releases the wait.
		isError = true;
		deploymentContext.put("FAILURE_REASON", abortMsg.getName());
		deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
		phaseWaitNotify.signalDone();
	}
}

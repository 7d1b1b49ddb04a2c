package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Action of the cluster hold state. doIt asks LINA to hold, and the LINA reply picks the next
 * trigger: prepare on success, clean state on failure.
 */
public class ClusterHoldLinaStateActions extends CommunicatorAwareAction
		implements Action1<StartDeployment> {

	/** Logger of this class. */
	private final static Logger logger = Logger
			.getLogger(ClusterHoldLinaStateActions.class);

	/**
	 * Kept from doIt; the success, failure and timeout handlers rely on it, so they must not run
	 * before doIt.
	 */
	private StartDeployment startDeploymentMessage;
	private ResponseTrigger holdLinaResponseTrigger = null;

	public ClusterHoldLinaStateActions(
			LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> responseTriggerQueue) {
		super(linaCommunicator, ccmCommunicator, appCommunicator,
				responseTriggerQueue);
	}

	/**
	 * Invokes LINA to perform a hold of LINA data events.
	 * 
	 * @param startDeplMsg
	 *            The message received from Management Center
	 */
	@Override
	public void doIt(StartDeployment startDeplMsg) {
		startDeploymentMessage = startDeplMsg;

		// If the deployment is in the course of HA (i.e. config-sync) setup,
		// the hold request is sent with both flags set.
		if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
			getLinaCommunicator().sendClusterNodeStatusHoldRequest(true, true);
		} else {
			getLinaCommunicator().sendClusterNodeStatusHoldRequest();
		}
	}

	/**
	 * Acts on a successful response from LINA.
	 * 
	 * A trigger carrying the StartDeployment message is placed onto config
	 * dispatcher's response trigger queue.
	 * 
	 * If the deployment is in the course of HA (config-sync) setup, the trigger
	 * is chosen as CLUSTER_PREPARE and not just PREPARE.
	 */
	public void handleHoldLinaRequestSuccess() {
		// The HA check is read again here rather than taken from doIt, so the flag must not change
		// between request and reply.
		if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
			holdLinaResponseTrigger = new ResponseTrigger(
					FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.PREPARE),
					StartDeployment.class, startDeploymentMessage);
		} else {
			holdLinaResponseTrigger = new ResponseTrigger(
					FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.CLUSTER_PREPARE),
					StartDeployment.class, startDeploymentMessage);
		}
		insertResponseTriggerIntoQ(holdLinaResponseTrigger);
	}

	/**
	 * Acts on a failure response from LINA.
	 * 
	 * If the deployment is in HA (config-sync) setup, the failure is handled
	 * differently.
	 */
	public void handleHoldLinaRequestFailure() {
		logger.error("Cluster Node Hold Lina action Failed");
		// On normal deployments the failure goes to the management center; during HA config-sync
		// the peer is told instead.
		if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
			handleHoldReqFailureNormalDeployment();
		} else {
			// If HA (config-sync) is in progress , it needs a different status
			// message to be returned to
			// peer node.
			handleHoldReqFailureConfigSync();
		}
	}

	/**
	 * This is used when HA(config-sync) is in progress.
	 */
	public void handleHoldReqFailureConfigSync() {
		// Reports the peer as failed to LINA and CCM, naming the peer node, with an empty status
		// on the clean-state trigger.
		sendHaNodeStatusToLinaAndCcmOnSyncFailure(
				HaNodeState.HA_STATE_PEER_FAILED,
				getCleanStateTrigger(HelperUtils.getEmptyDeploymentStatus()),
				DeploymentInfo.getDeploymentInfo().getPeerNodeIdInHaDeployment());
	}

	/**
	 * This is used during normal deployments (not during HA).
	 * Prepare an clean state trigger and put it into the dispatcher's response
	 * trigger queue for further processing.
	 */
	public void handleHoldReqFailureNormalDeployment() {

		DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
		deploymentStatusMessage.setLog("Cluster Node Hold Lina action Failed");
		deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
		// Throws NullPointerException if doIt has not stored the start deployment yet.
		deploymentStatusMessage.setTransactionId(startDeploymentMessage
				.getTransactionId());
		// Sent as an empty string rather than left unset.
		deploymentStatusMessage.setLinaOutput("");

		insertResponseTriggerIntoQ(getCleanStateTrigger(deploymentStatusMessage));
	}

	/**
	 * This method creates a fresh ResponseTrigger and returns it to the caller.
	 * 
	 * It is used both during normal (non-HA, config-sync) deployments and
	 * when HA (config-sync) is in progress.
	 * 
	 * @param status
	 *            The DeploymentStatus carried by the trigger.
	 * @return ResponseTrigger The Response trigger object needed for state
	 *         transition.
	 */
	public ResponseTrigger getCleanStateTrigger(DeploymentStatus status) {
		return new ResponseTrigger(
				FsmTriggerSingletonFactory
						.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
				DeploymentStatus.class, status);
	}

	/**
	 * Passes the stored start message on so the shared abort and timeout handling can report
	 * against its transaction.
	 */
	public void handleClusterHoldAbortAndTimeouts(String errorStr) {
		handleClusterHoldAbortAndTimeouts(errorStr, startDeploymentMessage);
	}
}

/*
 * Runs the end-of-deployment step on a cluster node as a state-machine action. doIt stores the
 * previous state's map and asks LINA to send the cluster end config sequence, unless the cluster
 * app-sync skip flag is set, in which case it goes straight on. The delivery success and failure
 * callbacks do request and node-count bookkeeping, then move on the same way by queuing a
 * CLUSTER_RELEASE_LINA trigger with a DeploymentStatus. A hold timeout instead queues a
 * GOTO_CLEAN_STATE trigger with a failure status.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterEndNotificationActions extends CommunicatorAwareAction
		implements Action1<HashMapStringWrapper> {

	/** Logger of this class. */
	private final static Logger logger = Logger
			.getLogger(ClusterEndNotificationActions.class);
	/**
	 * Map from the last doIt call, which gotoClusterReleaseLinaState turns into the outgoing
	 * status; it stays null until doIt has run.
	 */
	HashMapStringWrapper previousStateInfo = null;

	/**
	 * This is the constructor for the Cluster End Notification actions.
	 * 
	 * @param linaCommunicator
	 *            The instance of Cluster state actions uses to communicate with
	 *            LINA.
	 * @param ccmCommunicator
	 *            The instance of the Cluster State actions uses to communicate
	 *            with CCM.
	 * @param appCommunicator
	 *            The instance of the Cluster State actions uses to communicate
	 *            with the applications.
	 * @param responseTriggerQueue
	 *            The trigger queue to save response triggers to.
	 */
	public ClusterEndNotificationActions(
			LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> responseTriggerQueue) {
		super(linaCommunicator, ccmCommunicator, appCommunicator,
				responseTriggerQueue);
	}

	/**
	 * Sends DeploymentEndNotification message to other Nodes in Cluster.
	 */
	@Override
	public void doIt(HashMapStringWrapper map) {
		this.previousStateInfo = map;
		logger.trace("HASH MAP STRING WRAPPER: " + this.previousStateInfo);
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars();
		if (clusteringDeploymentGlobalVars.isClusterAppSyncSkipped()) {
			logger.info("Skipping sending EndConfigSequence since ClusterAppSync is Skipped");
			// The flag is cleared before moving on so the skip applies to one deployment only and
			// not to the next one.
			clusteringDeploymentGlobalVars.setClusterAppSyncSkipped(false);
			gotoClusterReleaseLinaState();
			return;
		}
		// Nothing else happens here; the flow goes on when LINA reports delivery success or
		// failure to one of the handlers below.
		getLinaCommunicator().sendClusterEndConfigSequence(null, null);
	}

	/**
	 * The pair holds the node count first and the message id second; whether that id was sent
	 * unicast decides how DeploymentInfo records the node count.
	 */
	public void handleClusterMessageDeliverySuccess(StringPair sp) {
		String nodeCount = sp.getFirst();
		String msgId = sp.getSecond();
		boolean isMsgUnicast = getLinaCommunicator()
				.isMessageUnicast(msgId);

		setRequestIdFromMsgDeliveryConfirmation(nodeCount, msgId);
		DeploymentInfo.getDeploymentInfo().setNodeCountFromClusterMsgDeliveryMessage(
				nodeCount, isMsgUnicast);
		gotoClusterReleaseLinaState();
	}

	public void handleClusterMessageDeliveryFailure(StringPair sp) {
		String nodeCount = sp.getFirst();
		String msgId = sp.getSecond();
		// Even on failure the flow still moves to the release state, after the pending request is
		// dropped and the node count is stored.
		removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
		logger.error("Cluster Message Delivery failure for DeploymentEndNotificationMessage");
		// The count is parsed as an int here, so a non-numeric value throws NumberFormatException
		// before any trigger is queued.
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
				.setNodeCountFromMessageDeliveryFailure(
						Integer.parseInt(nodeCount));
		gotoClusterReleaseLinaState();
	}

	/*
	 * Outside of HA setup the status is built from the previous state's map;
	 * during HA setup an empty status is sent.
	 */
	public void gotoClusterReleaseLinaState() {
		logger.trace("Moving to Cluster Node Release Lina State;");
		DeploymentStatus deploymentStatusSendOut = null;
		if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
			// Outside HA setup this reads previousStateInfo, so doIt must have run first.
			deploymentStatusSendOut = DeploymentStatus.convertFromMap(previousStateInfo.getMap());
		} else {
			deploymentStatusSendOut = new DeploymentStatus();
		}
		insertResponseTriggerIntoQ(new ResponseTrigger(
				FsmTriggerSingletonFactory
						.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER),
				DeploymentStatus.class, deploymentStatusSendOut));

	}

	/**
	 * Builds a FAILURE status with the current time, the error text and the transaction id of the
	 * stored StartDeployment. It marks the status with the error string mandatory_redeployment and
	 * queues GOTO_CLEAN_STATE in place of the release trigger.
	 */
	public void handleClusterHoldTimeout(String errorString) {
		logger.trace("Moving to Cluster Node to clean state");
		DeploymentStatus deploymentStatusSendOut = new DeploymentStatus();
		deploymentStatusSendOut.setLog(errorString);
		deploymentStatusSendOut.setTimestamp(System.currentTimeMillis());
		deploymentStatusSendOut.setStatus(DeploymentStatus.Status.FAILURE);
		deploymentStatusSendOut.setTransactionId(ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars().getStartDeployment()
				.getTransactionId());
		deploymentStatusSendOut.setErrorString("mandatory_redeployment"
				.toString());

		insertResponseTriggerIntoQ(new ResponseTrigger(
				FsmTriggerSingletonFactory
						.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
				DeploymentStatus.class, deploymentStatusSendOut));
	}
}

/*
 * Reports the outcome of an SSP rollback to the HA active unit through the LINA communicator and
 * offers follow-up triggers for the state machine. doIt stores the incoming DeploymentStatus in
 * deplStatGlobal and sends FAILURE with the REST error code and string when an error code is
 * present, otherwise SUCCESS. goToCleanState later queues GOTO_CLEAN_STATE with that stored
 * status, so it depends on doIt having run first.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo.ClusterSspRollbackStatus;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.github.oxo42.stateless4j.delegates.Action2;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * The class handle the SSP-roll-back-response
 *
 */
public class SendSspRollbackResponseActions extends CommunicatorAwareAction implements Action2<DeploymentStatus, RestRequest> {

	private static final Logger logger = Logger.getLogger(SendSspRollbackResponseActions.class);
	/**
	 * Null until doIt runs.
	 */
	private DeploymentStatus deplStatGlobal = null;

	public SendSspRollbackResponseActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	@Override
	public void doIt(DeploymentStatus depStat, RestRequest resResponse) {

		logger.debug("DeploymentStatus : " + depStat + ", RestRequest : " + resResponse);

		// Stored before sending so goToCleanState can reuse it.
		deplStatGlobal = depStat;

		// Only a non-empty error code marks failure; for example an empty code with an error
		// string set still sends SUCCESS.
		if (null != resResponse.getErrorCode() && !resResponse.getErrorCode().isEmpty()) {
			sendClusterSspRollbackResponse(depStat.getTransactionId(), ClusterSspRollbackStatus.FAILURE, resResponse.getErrorCode(), resResponse.getErrorString());
		} else {
			sendClusterSspRollbackResponse(depStat.getTransactionId(), ClusterSspRollbackStatus.SUCCESS, null, null);
		}

		// doIt itself queues no trigger; the move to the clean state happens only when
		// goToCleanState is invoked.
		logger.debug("Cluster-Ssp-Rollback-Response sent. Triggering clean state");

	}

	/**
	 * Push trigger to state machine to move it to the clean state
	 */
	public void goToCleanState() {
		ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deplStatGlobal);

		insertResponseTriggerIntoQ(trigger);
	}

	private void sendClusterSspRollbackResponse(Long transactionId, ClusterSspRollbackStatus status, String errorCode, String errorString) {
		ClusterSspRollbackInfo clusterSspRollbackResponse = new ClusterSspRollbackInfo();
		clusterSspRollbackResponse.setTransactionId(transactionId);
		clusterSspRollbackResponse.setStatus(status);
		// On SUCCESS the code is null, so the error fields stay unset.
		if (null != errorCode && !errorCode.isEmpty()) {
			clusterSspRollbackResponse.setErrCode(errorCode);
			clusterSspRollbackResponse.setErrMsg(errorString);
		}
		getLinaCommunicator().sendSspRollbackResponseToHAActive(clusterSspRollbackResponse);
	}

	public void gotoClusterSlaveWaitForLinaConfigState() {
		logger.debug("Inserting trigger to move the standBy/Slave state machine to ClusterSlaveWaitForLinaConfigState when SSP rollback is done.");
		// The shared flag is cleared before the trigger is queued, so it already reads false when
		// the trigger is processed.
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfApplyOnStandByOrSlaveAlreadyDone(false);

		// This trigger carries no payload.
		ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_WAIT_FOR_LINA_CONFIG_STATE));
		insertResponseTriggerIntoQ(trigger);

	}
}

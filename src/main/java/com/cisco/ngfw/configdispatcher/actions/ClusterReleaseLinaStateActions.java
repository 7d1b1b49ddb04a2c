package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * This class contains the actions associated with flow to release
 * the cluster hold on lina and move to the clean state.
 * 
 */
public class ClusterReleaseLinaStateActions extends CommunicatorAwareAction
		implements Action1<DeploymentStatus> {
	/**
	 * Every path in this class ends by queuing GOTO_CLEAN_STATE carrying the current deployment
	 * status.
	 */
	private static final Logger logger = Logger
			.getLogger(ClusterReleaseLinaStateActions.class);

	private DeploymentStatus deploymentStatusMessage = null;
    private ResponseTrigger releaseLinaResponseTrigger = null;

	public ClusterReleaseLinaStateActions(
			LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	/**
	 * Marks the cluster hold for release and moves to the clean state.
	 */
	@Override
	public void doIt(DeploymentStatus message) {
		deploymentStatusMessage = message;
		sendClusterReleaseRequest();
	}

	public void sendClusterReleaseRequest() {
		// The release flag is set before the clean-state trigger is queued, so the clean-up state
		// sees the hold marked for release.
		DeploymentInfo.getDeploymentInfo().setReleaseClusterHold(true);
		gotoCleanState();
	}

	/**
	 * Shall be called when LINA request is successful.
	 * 
	 */
	public void handleReleaseLinaRequestSuccess() {
		 gotoCleanState();
	}

	/**
	 * Shall be called when LINA request Failed.
	 * 
	 */
	public void handleReleaseLinaRequestFailure() {
		logger.error("Cluster Release Lina action Failed");
		
		// The status is null if doIt has not run yet; failure is then not recorded.
		if(deploymentStatusMessage != null) {
			 deploymentStatusMessage.setLog(deploymentStatusMessage.getLog() + " \nCluster Node Release Lina action Failed;\n ");
			 deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
		 }
		
		 gotoCleanState();
	}
	
	public void gotoCleanState() {
		/* During HA formation, pass an empty deployment status message to the clean-up state. */
		if(DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
			deploymentStatusMessage = HelperUtils.getEmptyDeploymentStatus();
		}
		releaseLinaResponseTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
				DeploymentStatus.class, deploymentStatusMessage);
		insertResponseTriggerIntoQ(releaseLinaResponseTrigger);
	}

}

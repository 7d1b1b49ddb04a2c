package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Handles a start deployment request in the init state: records the deployment, starts the total
 * deployment timer and queues the trigger that moves the state machine on.
 */
public class SingleDeviceInitStateActions extends CommunicatorAwareAction implements Action1<StartDeployment> {
	private static Logger logger = Logger.getLogger(SingleDeviceInitStateActions.class);
	private StartDeployment deploymentInfo;
	
	public SingleDeviceInitStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	@Override
	public void doIt(StartDeployment startDeploymentInfo) {
		// The total deployment timer starts before anything else so the timing covers the whole
		// handling of the request.
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.TOTAL_DEPLOYMENT_TIME);
		deploymentInfo = startDeploymentInfo;
		// The deployment is stored both in the state store and in the clustering globals, so both
		// hold the same StartDeployment.
		StateStore.getStateStoreInstance().saveCurrentDeploy(deploymentInfo);
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setStartDeployment(startDeploymentInfo);
		logger.debug("Received startDeploymentMessage: " + startDeploymentInfo.toJson());
		// Subclasses override getResponseTrigger to change the next state; the base class queues
		// PREPARE.
		ResponseTrigger trigger = getResponseTrigger(startDeploymentInfo);
		insertResponseTriggerIntoQ(trigger);
	}

	/**
	 * Creates the trigger pushed to the queue once the deployment is started; subclasses may return a different one.
	 */
	protected ResponseTrigger getResponseTrigger(StartDeployment startDeploymentInfo) {
		return new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.PREPARE), StartDeployment.class, startDeploymentInfo);
	}
	
	
	
	/**
	 * This function handles the avoid reverse config sync trigger
	 */
	public void handleAvoidReverseConfigTrigger() {
		logger.debug("Requesting LINA to change back to standby mode, hence avoiding Reverse config Sync");
		// Issuing no failover active on LINA keeps this unit standby, avoiding a reverse config
		// sync.
		getLinaCommunicator().avoidHAReverseConfigSyncByIssuingNoFailoverActive();
	}
}

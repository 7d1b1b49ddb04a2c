/*
 * Rolls back the application configuration as a stateless4j state-machine action, then steers the
 * machine by queuing a response trigger. doIt can first ask the SSP REST service to roll back a
 * recorded standby deployment transaction. It then runs the app rollback, appends the outcome to
 * the status log, and picks the next trigger from the deployment mode and flags in the shared
 * ClusteringDeploymentGlobalVars singleton. doIt stores the status message in a field that both
 * goto helpers read, so it must run before either helper.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class AppRollbackActions extends CommunicatorAwareAction implements Action1<DeploymentStatus>{
	private static final Logger logger = Logger.getLogger(AppRollbackActions.class);
	/**
	 * Exit value that counts as a successful rollback; any other exit value is treated as failure.
	 */
	private int success = 0;
	/**
	 * Set on each doIt call and reused by the goto helpers; before the first doIt it is null, and
	 * gotoClusterDeploymentEndNotificationState would throw a NullPointerException on
	 * convertToMap.
	 */
	private DeploymentStatus deploymentStatus;

	public AppRollbackActions(
			LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> eventQueue) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, eventQueue);
	}
	
	@Override
	public void doIt(DeploymentStatus deploymentStatusMessage) {
		// Roll back App
		this.deploymentStatus=deploymentStatusMessage;
		LinuxSystemCommand.CommandResult cmdResult = null;
		
		String trIdStr = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId();
		
		// The SSP rollback runs only on KP with a non-empty standby transaction id. A non-numeric
		// id or any rollback error is caught and logged, and the app rollback below still runs.
		if(Util.isKP() && null != trIdStr && !trIdStr.isEmpty()){
			try {
				Long id = Long.parseLong(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId());
				SspRestCommunicator.getInstance().rollbackSsp(id);		
			}
			catch(Exception e){
				logger.error("SSP rollback failed");
			}
		}
		
		cmdResult = getAppCommunicator().rollbackAppConfig();
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		// A zero exit value from the rollback command means success.
		if (cmdResult.exitValue == success) {
			logger.debug("Roll Back App Config - Success");
						
			deploymentStatus.setLog(this.deploymentStatus.getLog() + "\n Rollback APP was successful.");
			
			// Single-device, HA standby and cluster slave nodes end here with SUCCESS; any other
			// mode goes on to the cluster-specific steps below.
			if ((deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) 
					|| (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
					|| (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE))
			{
				insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS),DeploymentStatus.class,this.deploymentStatus));
			}
			else
			{
				if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag())
				{
					// The flag is cleared before queuing, so a later run of this action does not
					// request a cluster app rollback again. The flags are tested in order, so this
					// request wins over the end notification.
					ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag(false);
					insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_TRIGGER),DeploymentStatus.class,this.deploymentStatus));
				}
				else if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getClusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag())
				{
					gotoClusterDeploymentEndNotificationState();
				}
				else
				{
					gotoClusterReleaseLinaState();
				}
			}
		}
		else {
			logger.error("Rollback App Config - Failure: Please refer policy_deployment.log file for more details;");
			
			deploymentStatus.setLog(deploymentStatus.getLog()+"\n Catastrophic Failure - Rollback APP was failed. Please refer policy_deployment.log file for more details;");
			
			// On failure only single-device mode reports FAILURE; every other mode, HA standby
			// included, goes to the cluster end notification.
			if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) 
			{
				insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class,this.deploymentStatus));
			}
			else
			{
				gotoClusterDeploymentEndNotificationState();
			}
		}
	}
	
	public void gotoClusterReleaseLinaState()
	{
		logger.debug("Moving to Cluster Node Release Lina State;");
		insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER),DeploymentStatus.class,this.deploymentStatus));
	}

	public void gotoClusterDeploymentEndNotificationState()
	{
		// The end-notification trigger carries the status fields as a string map wrapped in
		// HashMapStringWrapper, not the DeploymentStatus object the other triggers carry.
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.putAll(deploymentStatus.convertToMap());
		HashMapStringWrapper wrapper = new HashMapStringWrapper(hash);
		insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION),HashMapStringWrapper.class,wrapper));
	}
}

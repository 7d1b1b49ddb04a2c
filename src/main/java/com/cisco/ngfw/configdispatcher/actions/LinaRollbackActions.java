/*
 * Runs the lina side of a deployment rollback as state-machine actions. The one-argument doIt
 * starts the rollback timer and stores the deployment status. It then has the file-copy actions
 * restore lina files and, for single device, cluster master, HA active, or when the active left
 * before finalize, reloads the lina startup config. The no-argument doIt stops the timer, sets the
 * cluster app rollback flag and enqueues a ROLLBACK_APP trigger. It runs either at once or later
 * from handleLinaFileRollbackResponse, and the skip-lina-rollback flag in the shared clustering
 * globals records which.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * 
 * This class contains the actions that are to be taken when the lina rollback
 * operations are carried out during deployment
 * 
 */
public class LinaRollbackActions extends CommunicatorAwareAction implements Action1<DeploymentStatus>, Action,Action2<String,DeploymentStatus> {

	private static final Logger logger = Logger.getLogger(LinaRollbackActions.class);
	
	/**
	 * Status carried across calls; stays null until doIt(DeploymentStatus) or the file-copy path
	 * sets it, and handleLinaFileRollbackResponse reads it without a null check, so one of those
	 * must run first.
	 */
	private DeploymentStatus deploymentStatusMessage = null; 
	
	private LinaFileCopyActions linaFileCopyActions;

	public LinaRollbackActions(LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque, LinaFileCopyActions linaFileCopyActions) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
		this.linaFileCopyActions = linaFileCopyActions;
	}

	@Override
	public void doIt(DeploymentStatus deploymentStatusMessage) {
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
		
		// Rollback has started, so clear the chunk-sent flag
		if(clusteringDeploymentGlobalVars.isLinaCliChunkSent())
			clusteringDeploymentGlobalVars.setLinaCliChunkSent(false);
		
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_ROLLBACK_TIME);
		// Must be stored before the restore call, which passes this field rather than its
		// parameter to rollbackLinaFileData.
		this.deploymentStatusMessage = deploymentStatusMessage;
		
		restoreFilesAndTriggerAppRollBack(deploymentStatusMessage,EnumeratedStates.LINA_CONFIG_APPLICATION_APPLY_STATE);
		
		// On single device, cluster master or HA active, or when the active left before finalize,
		// tell lina to revert to its startup config
		EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		// With APPLY state the restore call above only defers the app rollback (unless the active
		// left), so on single device the startup config is reloaded now and the queued trigger
		// waits for the file rollback response.
		if(clusteringDeploymentGlobalVars.hasActiveLeftBeforeFinalize() || deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
				deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER || deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE){
			logger.info("Lina config application failed, reverting to startup config");
			getLinaCommunicator().loadLinaStartupConfig();
			
		}

	}
	
	
	@Override
	public void doIt(String rollbackStatusMessage, DeploymentStatus deploymentStatusMsg) {
		logger.error("Lina config ROLLBACK failed");
		// If no status was stored, the log is left alone and only the trigger is queued; otherwise
		// an old log "B" with message "X" and incoming log "A" becomes "X A B".
		if (deploymentStatusMessage != null) {
			deploymentStatusMessage.setLog(rollbackStatusMessage + " "
					+ deploymentStatusMsg.getLog() + " "
					+ deploymentStatusMessage.getLog());
		}
		 doIt();

	}
	
	public void doIt() {
		TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_ROLLBACK_TIME);
		//Set the flag so deployment will send a rollback to cluster apps
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag(true);
		
		// The trigger carries the stored status, which may still be null if no earlier call set
		// it.
		insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
				.getTrigger(EnumeratedTrigger.ROLLBACK_APP), DeploymentStatus.class,deploymentStatusMessage));
	}
	
	// Can be called from lina app or lina file copy state
	public void restoreFilesAndTriggerAppRollBack(DeploymentStatus deploymentStatus,
			EnumeratedStates state) {
		
		// The file-copy path can run without doIt(DeploymentStatus), so it keeps any stored
		// status, falls back to the given one and starts the rollback timer itself.
		if(state == EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE){
			if(deploymentStatusMessage == null)
				deploymentStatusMessage = deploymentStatus;
			
			TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_ROLLBACK_TIME);
		}
		// Roll back the lina files; the response handler may call doIt() later
		linaFileCopyActions.rollbackLinaFileData(deploymentStatusMessage);
		
		EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
		// Example: APPLY state with HA_ACTIVE and the active still present takes the else branch
		// and sets the skip flag; FILE_COPY state with SINGLE_DEVICE_MODE queues the app rollback
		// at once.
		if(clusteringDeploymentGlobalVars.hasActiveLeftBeforeFinalize()|| ((deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
				deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER || deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE)
				&& state == EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE)) {
			doIt();
			
		} else {
			
			// Defer the app rollback until the file rollback response arrives
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setSkipLinaRollback(true);
			
		}
	}
	
	//Function called to handle the file copy acks in an asynchronous manner
	public void handleLinaFileRollbackResponse(String nodeId, boolean status) {
		if (status) {
			deploymentStatusMessage.setLog(deploymentStatusMessage.getLog()
					+ "\nLina File copy rollback on slave/standby succeeded");
		} else {
			deploymentStatusMessage.setLog(deploymentStatusMessage.getLog()
					+ "\nLina File copy rollback on slave/standby failed");
		}
		
		// The flag means the app rollback was deferred; clearing it first makes any later response
		// take the else branch instead of queuing ROLLBACK_APP again.
		if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isSkipLinaRollback()) {
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setSkipLinaRollback(false);
			doIt();
			
		} else {
			logger.info("Lina config application failed, reverting to startup config");
			getLinaCommunicator().loadLinaStartupConfig();
		}
	}
	
	// Handle hold abort and hold timeouts for lina rollback
	public void handleClusterHoldAbortAndTimeouts(String errorMessage) {
		
		// equals is called on the enum's message, so a null errorMessage falls through to the
		// error log.
		if (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT
				.getErrorMessage().equals(errorMessage)) {
			handleClusterHoldAbort(deploymentStatusMessage);
		} else if (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT
				.getErrorMessage().equals(errorMessage)) {
			handleClusterHoldTimeout(deploymentStatusMessage);
		} else {
			logger.error("App sync timed out. " + "Timeout message : " + errorMessage);
		}
	}
}

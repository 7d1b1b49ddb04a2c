package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Wait For Application Apply Response for Break HA Deployment
 *
 */
public class BreakWaitRemoteConfigApply extends WaitRemoteConfigApply  {
	
	/* Logger */
	private static Logger logger = Logger.getLogger(BreakWaitRemoteConfigApply.class);

	/**
	 * Logs the abort and hands it to the phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		logger.error("AbortHaDeployment received in BreakWaitRemoteConfigApply.");
		handleAbortHaDeploymentInPhase(msg);
	}
	
	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		
		// The rollback request is sent only when deployment failed in this node and this is not a single device mode.
		if(!(context.getDeploymentMode()==EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) && DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
			DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
			MessageHelper.sendClusterAppConfRollbackRequest(context);
		}
		// The active signal rollback list is used whether or not a request was sent.
		return DeploymentHelper.getRollbackPhases(context,"ACTIVE_SIGNAL_ROLLBACK");
	}
	
}

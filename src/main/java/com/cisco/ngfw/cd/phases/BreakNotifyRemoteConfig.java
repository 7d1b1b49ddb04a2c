package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to trigger notification message to break HA.
 * The rollback is implemented to standby notification.
 *
 */
public class BreakNotifyRemoteConfig extends AbstractDeploymentPhase{
	
	/* Logger */
	private static final Logger logger = Logger.getLogger(BreakNotifyRemoteConfig.class);

	/**
	 * error method which prints the error details.
	 * @param error error
	 * @param dc deployment context
	 * @see com.cisco.ngfw.cd.api.Phase#onError(java.lang.String, com.cisco.ngfw.cd.utility.DeploymentContext)
	 */
	@Override
	public void onError(String error, DeploymentContext dc) {
		logger.error("Error During BreakNotifyRemoteConfig "+error);
	}
	
	/**
	 * The phaseExecute method sends the ClusterAppConfApplyResponseMessage for the break HA.
	 * @return boolean
	 */
	@Override
	public boolean phaseExecute() {
		// Sends response status 1. The last argument is true only when the break is
		// rsync-compatible.
		return DeploymentHelper.sendClusterAppConfApplyResponse(deploymentContext, 1, null,
				!DeploymentHelper.isBreakRsyncIncompatible(deploymentContext));
	}

	/**
	 * No events need to be processed in BreakNotifyRemoteConfig
	 * @param message MessageType
	 * @return boolean
	 */
	@Override
	public boolean canPhaseProcessEvent(MessageType message) {
		return false;
	}
	
	/**
	 * BreakNotifyRemoteConfig rollback calls Stand-by Signal Rollback and, on a failure in this node, sends a
	 * ClusterAppConfApplyResponse Message for rollback notification.
	 * 
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// A rollback message already set means no new message has to be sent.
		if(context.get("ROLLBACK_MESSAGE")!=null) {
			// Only refreshes the params. The previously set message is reused and nothing new is
			// sent.
			DeploymentHelper.updateRollbackParams(context);	
		} else if(DeploymentHelper.isFailureOfHAInCurrentNode(context)){
			// Update RollBack Params with message ClusterAppConfApplyResponse
			DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Apply-Response");
			// Send Message
			MessageHelper.sendClusterAppConfApplyResponse(context);
		}
		// Reached on every path, even when neither branch ran because the failure was not on this
		// node.
		return DeploymentHelper.getRollbackPhases(context, "STANDBY_SIGNAL_ROLLBACK");
	}
}

package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Notify Lina Apply phase for break HA deployment
 */
public class BreakNotifyLinaApply extends NotifyLinaApply {

	/* Logger */
	private static Logger logger = Logger.getLogger(BreakNotifyLinaApply.class);

	/**
	 * The abort is only logged in this phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		// The abort is not acted on in this phase.
		logger.error("AbortHaDeployment received in BreakNotifyLinaApply. Ignoring");
	}
	
	/**
	 * BreakNotifyLinaApply has no rollback phases
	 * 
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// Only the params are updated. Returning null means there are no phases to roll back.
		DeploymentHelper.updateRollbackParams(context);
		return null;
	}
}

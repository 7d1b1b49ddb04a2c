package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BreakLinaCommit extends LinaCommit {
	private static final Logger logger = Logger.getLogger(BreakLinaCommit.class);
	
	/**
	 * The abort is only logged in this phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		// The abort is not forwarded, so this phase runs to completion.
		logger.error("AbortHaDeployment received in BreakLinaCommit. Ignoring");
	}
	/**
	 * BreakLinaCommit has no rollback phases
	 * 
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// updateRollbackParams is still called even though a null result means there are no
		// rollback phases.
		DeploymentHelper.updateRollbackParams(context);
		// Nothing to be rolled-back
		return null;
	}
}

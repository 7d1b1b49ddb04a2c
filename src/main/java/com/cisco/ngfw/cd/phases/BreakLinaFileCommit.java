package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BreakLinaFileCommit extends LinaFileCommit {
    private static final Logger logger = Logger.getLogger(BreakLinaFileCommit.class);
    /**
     *
     * Override to skip the events
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // No events reach this phase.
        return false;
    }
    
    /**
     * BreakLinaFileCommit has no rollback phases
     * 
     * @return Map<String, List<Phase>>
     */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// Params are updated for later phases, and null signals that nothing is to be rolled back
		// here.
		DeploymentHelper.updateRollbackParams(context);
		// Nothing to be rolled-back
		return null;
	}

	/**
	 * The abort is only logged in this phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		// The abort does not interrupt the file commit.
		logger.error("AbortHaDeployment received in BreakLinaFileCommit. Ignoring");
	}
}

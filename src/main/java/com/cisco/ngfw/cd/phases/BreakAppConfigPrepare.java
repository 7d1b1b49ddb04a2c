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
 * Class to implement BreakAppConfigPrepare for break HA deployment
 *
 */
public class BreakAppConfigPrepare extends AppConfigPrepare {
	
	/* Logger */
	private static Logger logger = Logger.getLogger(BreakAppConfigPrepare.class);
	
	/**
	 *
	 * Override to skip the events
	 */
	@Override
	public boolean canPhaseProcessEvent(MessageType msg) {
		// Returning false means no event is processed in this phase during a break, so
		// handleFtdEvent below is never expected to do work.
		logger.info("Ignoring to procees event in BreakAppConfigPrepare :: " + msg.getName());
		return false;
	}

	/**
	 * 
	 * No FTD events are handled in this phase
	 */
	@Override
	public void handleFtdEvent(MessageType msg) {
		return;
	}

	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {	
		// Rollback params are updated before the lookup so that the default active rollback phases
		// see the current context.
		DeploymentHelper.updateRollbackParams(context);
		return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
	}
}

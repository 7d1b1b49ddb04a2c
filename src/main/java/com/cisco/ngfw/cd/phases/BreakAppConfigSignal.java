package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to implement BreakAppConfigSignal for break HA deployment
 */
public class BreakAppConfigSignal extends AppConfigSignal {
	/* Logger */
	private static Logger logger = Logger.getLogger(BreakAppConfigSignal.class);

	/**
	 * Every event is refused here, so the break signal phase never reacts to node state messages.
	 */
	@Override
	public boolean canPhaseProcessEvent(MessageType msg) {
		// Ignore all events in this phase
		logger.info("Ignoring to procees event in BreakAppConfigSignal" + msg.getName());
		return false;
	}

    /**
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
		// Params are refreshed first, then the active signal rollback list is used, the same list
		// BreakStartRemoteConfigApply picks.
		DeploymentHelper.updateRollbackParams(context);
		return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SIGNAL_ROLLBACK");
	}

}

package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BreakLinaFileCopy extends LinaFileCopy {
	private static Logger logger = Logger.getLogger(BreakLinaFileCopy.class);

	/**
	 * The abort is only logged in this phase.
	 */
	@Override
	public void handleAbortHaDeployment(MessageType msg) {
		logger.error("AbortHaDeployment received in BreakLinaFileCopy. Ignoring");
	}
	
	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// For a break deployment the rollback request is also sent to the peer
		if(DeploymentHelper.isBreakDeployment(context)) {
			// The rollback message is recorded before the request is sent to the peer.
			DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
			MessageHelper.sendClusterAppConfRollbackRequest(context);
		} else {
			DeploymentHelper.updateRollbackParams(context);
		}
		// Both branches use the same HA active file copy rollback list.
		return DeploymentHelper.getRollbackPhases(context, "HA_ACTIVE_LINA_FILE_COPY_ROLLBACK");
	}
	
}

/*
 * Reuses the prepare phase unchanged and only swaps the rollback plan, choosing the SSP or default
 * become-HA plan by Util.isKP().
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

public class BecomeHaAppConfigPrepare extends AppConfigPrepare {

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// No node-failure check or cluster rollback request is made here.
		if (Util.isKP()) {
			return DeploymentHelper.getRollbackPhases(context, "BECOME_HA_SSP_ROLLBACK");
		} else {
			return DeploymentHelper.getRollbackPhases(context, "BE_HA_APP_PREP_ROLLBACK");
		}
	}
}

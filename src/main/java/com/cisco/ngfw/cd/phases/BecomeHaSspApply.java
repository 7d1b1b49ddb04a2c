/*
 * Supplies the rollback phases for the SSP apply step of the become-HA flow. The apply itself is
 * inherited from SspApply, and only the rollback lookup is overridden.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * SSP Apply for BecomeHaProcessor
 *
 */
public class BecomeHaSspApply extends SspApply {

	/* Logger */
	private static Logger logger = Logger.getLogger(BecomeHaSspApply.class);

	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// No platform check is made here, unlike the become-HA Lina phases, so every platform gets
		// this one key.
		return DeploymentHelper.getRollbackPhases(context, "BECOME_HA_SSP_ROLLBACK");
	}
}

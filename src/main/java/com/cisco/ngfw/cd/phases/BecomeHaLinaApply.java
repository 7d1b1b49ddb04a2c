/*
 * Supplies the rollback phases for the Lina apply step of the become-HA flow. The apply itself is
 * inherited unchanged from LinaApply, and only the rollback set, picked by a platform check, is
 * overridden.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

/**
 * 
 * Lina Apply for BecomeHaProcessor
 *
 */
public class BecomeHaLinaApply extends LinaApply {
	
	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// Both branches look up phases the same way through DeploymentHelper; only the rollback
		// key passed with the context differs.
		if(Util.isKP()){
			return DeploymentHelper.getRollbackPhases(context, "SSP_BE_HA_LINA_ROLLBACK");
		}else {
			return DeploymentHelper.getRollbackPhases(context, "BE_HA_LINA_ROLLBACK");
		}
	}
}

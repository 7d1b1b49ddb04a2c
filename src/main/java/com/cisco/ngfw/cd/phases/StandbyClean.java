package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentHelper;

import org.apache.log4j.Logger;

/**
 * Class that performs StandbyClean
 */
public class StandbyClean extends Clean {
	
	/**
	 * Shares the name with the parent's logger but keeps its own static field.
	 */
	private static Logger logger = Logger.getLogger(StandbyClean.class);
	
	@Override
	public boolean phaseExecute() {
	    logger.info("Executing StandbyClean..");
		// move the policy bundle on Standby before cleanup
		boolean movePolicyBundleStatus = DeploymentHelper.movePolicyBundle(deploymentContext);
		logger.info("Policy bundle move status: " + movePolicyBundleStatus);
	    return DeploymentHelper.cleanup(deploymentContext);
	}
}

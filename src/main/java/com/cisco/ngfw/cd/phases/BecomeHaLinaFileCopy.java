/*
 * Supplies the rollback phases for the Lina file-copy step of the become-HA flow. Copying is
 * inherited unchanged from LinaFileCopy. When this step fails, the override picks one of two
 * rollback sets depending on Util.isKP().
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Lina File Copy for BecomeHAProcessor
 *
 */
public class BecomeHaLinaFileCopy extends LinaFileCopy {

	/* Logger */
	private static Logger logger = Logger.getLogger(BecomeHaLinaFileCopy.class);

	/**
	 * @return Map<String, List<Phase>>
	 */
	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// The SSP-prefixed key is used when Util.isKP() is true, and the plain key otherwise; the
		// context is passed through unchanged in both cases.
		if(Util.isKP()){
			return DeploymentHelper.getRollbackPhases(context, "SSP_BE_HA_LINA_FILE_COPY_ROLLBACK");
		}else {
			return DeploymentHelper.getRollbackPhases(context, "BE_HA_LINA_FILE_COPY_ROLLBACK");
		}
	}
	
}

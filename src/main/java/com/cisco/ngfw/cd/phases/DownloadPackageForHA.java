/*
 * Uses the standby download for HA and changes only rollback. It fills rollback parameters from a
 * received rollback message, or reports a local failure to the active with the stored error. It
 * then picks the SSP plan for off-box KP and the default standby plan otherwise.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DownloadPackageForHA extends DownloadPackage {

	private static Logger logger = Logger.getLogger(DownloadPackageForHA.class);

	public DownloadPackageForHA() {
	}

	@Override
	public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
		// A received rollback message takes precedence; the unarchive response is sent only when
		// no such message exists and the failure began on this node.
		if (context.get("ROLLBACK_MESSAGE") != null) {
			DeploymentHelper.updateRollbackParams(context);
		} else if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
			DeploymentHelper.updateRollbackParamsWithMessage(context,
					"Cluster-App-UnArchive-Response");
			DeploymentHelper.sendClusterAppUnarchiveResponse(context,
					(String) context.get("DOWNLOAD_PACKAGE_ERROR"));
		}
		// Off-box KP standby uses the SSP rollback
		if (Util.isKP() && (!HelperUtils.isOnBox())) {
			return DeploymentHelper.getRollbackPhases(context,
					"STANDBY_SSP_ROLLBACK");
		}
		return DeploymentHelper.getRollbackPhases(context,
				"DEFAULT_STANDBY_ROLLBACK");
	}
}

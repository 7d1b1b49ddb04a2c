/*
 * Ends a deployment on the active node: unless the run is an app-sync process it sends a
 * deployment status, then releases the cluster hold, and any exception is logged and turns into
 * phase failure.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;

import org.apache.log4j.Logger;

/**
 * Active Clean phase.
 */
public class ActiveClean extends Clean {
    private static Logger logger = Logger.getLogger(ActiveClean.class);

    @Override
    public boolean phaseExecute() {
        try {
            // App-sync runs skip only the status message; the hold is still released.
            if (EnumeratedDeploymentTypes.APP_SYNC_PROCESS != deploymentContext
                    .getDeploymentType()) {
                createAndSendDeploymentStatus();
            }
            DeploymentHelper.releaseClusterHold(deploymentContext);
            return true;
        } catch (Exception e) {
            logger.error("Exception while releasing cluster hold", e);
            return false;
        }
    }
}

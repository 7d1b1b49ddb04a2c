/*
 * Standby-side phase that answers a rollback with a Cluster-App-Conf-Rollback-Response of status
 * 1, and fails only when that send reports failure.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import org.apache.log4j.Logger;

public class NotifySlaveRollback extends AbstractDeploymentPhase {
    private static final Logger logger = Logger.getLogger(NotifySlaveRollback.class);

    @Override
    public boolean phaseExecute() {

        if (!DeploymentHelper.sendClusterAppConfRollbackResponse(getDeploymentContext(), 1, null, false)) {
            // Failed to send response
            return false;
        }
        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }


}

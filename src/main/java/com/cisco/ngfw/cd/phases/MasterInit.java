/*
 * Asks the cluster to hold with DEFAULT_CMD_TIMEOUT before deployment and returns false when the
 * hold request fails. The app sync timeout flag is set only for APP_SYNC_PROCESS deployments, and
 * no rollback phases are supplied.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterInit extends ActiveInit {

    private static Logger logger = Logger.getLogger(MasterInit.class);

    @Override
    public boolean phaseExecute() {

        boolean sendAppSynchTimeout = false;

        if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            sendAppSynchTimeout = true;
        }

        if (!DeploymentHelper.requestClusterHold(deploymentContext, sendAppSynchTimeout,
                Constants.DEFAULT_CMD_TIMEOUT)) {
            return false;
        }

        return true;
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        return null;
    }
}

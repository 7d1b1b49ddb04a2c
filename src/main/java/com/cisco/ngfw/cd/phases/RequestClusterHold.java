/*
 * Requests a cluster hold through DeploymentHelper and fails the phase when that request returns
 * false. The app-sync timeout flag is passed only for app-sync deployments. The phase accepts no
 * events.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequestClusterHold extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(RequestClusterHold.class);

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        return false;
    }

    @Override
    public boolean phaseExecute() {
        boolean status = true;
        boolean sendAppSynchTimeout = false;
        DeploymentContext context = getDeploymentContext();
        // The timeout flag is true only for APP_SYNC_PROCESS deployments.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            sendAppSynchTimeout = true;
        }
        // Any exception from the request is not caught here and propagates to the caller.
        if (!DeploymentHelper.requestClusterHold(context, sendAppSynchTimeout,
                Constants.DEFAULT_CMD_TIMEOUT)) {
            status = false;
        }
        return status;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Whatever the deployment type, a failure here rolls back with the default active plan.
        return DeploymentHelper.getRollbackPhases(context,
                "DEFAULT_ACTIVE_ROLLBACK");
    }
}

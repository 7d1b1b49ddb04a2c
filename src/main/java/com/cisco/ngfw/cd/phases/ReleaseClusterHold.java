/*
 * Releases the cluster hold and returns whether the release succeeded. An app-sync timeout flag is
 * passed only for app-sync deployments. For an SSP-only deploy on an HA active node, the outcome
 * is also written as the deployment status.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

public class ReleaseClusterHold extends AbstractDeploymentPhase {

    /**
     * This phase accepts no events.
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        return false;
    }

    @Override
    public boolean phaseExecute() {
        boolean status = true;
        DeploymentContext context = getDeploymentContext();
        try {
            boolean sendAppSynchTimeout = false;
            // The timeout flag is true only for APP_SYNC_PROCESS deployments.
            if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                sendAppSynchTimeout = true;
            }
            if (!DeploymentHelper.releaseClusterHold(context, sendAppSynchTimeout,
                    Constants.DEFAULT_CMD_TIMEOUT)) {
                status = false;
            }
        } catch (Exception ex) {
            // The return inside this catch still runs the finally block, so an SSP-only HA active
            // deploy records FAILURE before the phase returns false.
            logger.error("Error while processing phase", ex);
            status = false;
            return status;
        } finally {
            // The finally block runs on both success and exception paths. equals is called on the
            // deployment type, so the type must be non-null here.
            if (context.getDeploymentType().equals(EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY)
                    && context.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
                DeploymentStatus.Status deplStatus = (status) ? DeploymentStatus.Status.SUCCESS
                        : DeploymentStatus.Status.FAILURE;
                context.setDeploymentStatus(deplStatus.toString());
            }
        }
        return status;

    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }
}

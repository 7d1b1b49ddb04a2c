/*
 * Commits the LINA file data on a standby node and then always reports success. Whether
 * commitLinaFileData completes or throws, it sends a SUCCESS deployment status, updates the HA
 * state for the current mode and sends a finalize response with status 1 to the active.
 * phaseExecute therefore always returns true, and a commit failure shows only in the log.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;

/**
 *
 * Class that commits the current lina file data on the standby
 *
 */

public class StandbyLinaFileCommitLinaOnly extends LinaFileCommit {

    public LinuxSystemCommand.CommandResult cmdResult = null;
    public int SUCCESS =0;
    public int FAILURE =1;
    public static final String FINALIZE = " FINALIZE ";


    @Override
    public boolean phaseExecute() {
    try {

       commitLinaFileData();

       postFinalizeOnStandby(getDeploymentContext(),false);
       sendFinalizeResponse(getDeploymentContext(), true);
    }catch (Exception ex)
        {
            logger.error("error during lina file commit", ex);
            // skip committing file and send finalize success to active
            postFinalizeOnStandby(getDeploymentContext(), false);
            sendFinalizeResponse(getDeploymentContext(), true);
        }
        return true;
    }

    /**
     * The deployment mode is read from context before the update. isUnpairing is passed through to
     * updateHaState, and both callers here pass false.
     */
    protected void postFinalizeOnStandby(DeploymentContext context, boolean isUnpairing) {
        EnumeratedDeploymentModes deploymentMode = context.getDeploymentMode();
        DeploymentHelper.createAndSendDeploymentStatusUpdate(DeploymentStatus.Status.SUCCESS,
                getDeploymentContext());
        context.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        // update the HA state for this deployment mode
        DeploymentHelper.updateHaState(deploymentMode, isUnpairing);
    }

    private void sendFinalizeResponse(DeploymentContext context, boolean isFinalizeSuccessful) {
            // Status 1 stands for success and 2 for failure; both callers in this class pass true.
            context.put("DC_CLUSTERING_MESSAGE_STATUS", isFinalizeSuccessful ? 1 : 2);
            context.put("DC_CLUSTERING_MESSAGE_TYPE", "Cluster-App-Conf-Finalize-Response");
            DeploymentHelper.clusterGenericResponseSend(context);
        }

}

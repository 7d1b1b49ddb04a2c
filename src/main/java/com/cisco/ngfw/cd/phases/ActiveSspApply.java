/*
 * Applies the SSP deployment on the active node and tracks the peer's cluster responses during
 * that step. canPhaseProcessEvent accepts only the SSP deploy, app unarchive and app config apply
 * responses; handleFtdEvent adds them to the rollback parameters so the rollback plan can reflect
 * which remote steps ran or failed. After an apply response the node sends app-sync done and marks
 * that in the context.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.SspDeploymentHelper;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActiveSspApply extends SspApply {

    private static Logger logger = Logger.getLogger(ActiveSspApply.class);

    public boolean phaseExecute() {
        return sspApply(getDeploymentContext());
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        boolean retVal = false;
        switch (message.getName()) {
        case "Cluster-Ssp-Deploy-Response":
        case "Cluster-App-UnArchive-Response":
        case "Cluster-App-Conf-Apply-Response":
            retVal = true;
            break;
        default:
            retVal = false;
            break;
        }
        return retVal;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        // Ignorable events return early, so they leave the app-sync timeout and hold type entries
        // in the context.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(
                getCurrentPhaseName(), msg);
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(),
                    getCurrentPhaseName()));
            return;
        }
        boolean isError = false;
        switch (msg.getName()) {
        case "Cluster-Ssp-Deploy-Response":
            isError = SspDeploymentHelper.processClusterDeployResponse(msg,
                    deploymentContext);
            if (isError) {
                DeploymentHelper.updateRollbackParamsWithMessage(
                        deploymentContext,
                        "Cluster-Ssp-Deploy-Response");
            }
            logger.info("Processing Message Cluster-Ssp-Deploy-Response done with errorStatus:"
                    + isError);
            break;
        // The unarchive response is recorded whatever its content, unlike the deploy and apply
        // responses, which are recorded only on error.
        case "Cluster-App-UnArchive-Response":
            DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                    "Cluster-App-UnArchive-Response");
            break;
        case "Cluster-App-Conf-Apply-Response":
            boolean isAppconfigErrorOnRemote = DeploymentHelper
                    .processClusterAppConfApplyResponse(msg, deploymentContext);
            // Sent regardless of the apply result; the context entry marks that it was sent.
            DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
            deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT",
                    "CLUSTER_APP_SYNC_DONE_SENT");
            if (isAppconfigErrorOnRemote) {
                DeploymentHelper
                        .updateRollbackParamsWithMessage(deploymentContext,
                                "Cluster-App-Conf-Apply-Response");
            }
            break;

        default:
            logger.debug("Ignoring " + msg.getName() + " in Phase:"
                    + getCurrentPhaseName());

        }
        // Every event that is not ignorable, handled or not, clears the app-sync timeout and hold
        // type entries.
        if (deploymentContext != null) {
            deploymentContext.remove("DC_APP_SYNC_TIMEOUT");
            deploymentContext.remove("Cluster Hold Type");
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

        // On a local HA failure the peer is asked to roll back SSP, and the request is recorded,
        // before the ACTIVE_SSP_ROLLBACK plan is returned.
        if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParamsWithMessage(context,
                    "Cluster-Ssp-Rollback-Request");
            MessageHelper.sendClusterSspRollbackRequest(context);
        }
        return DeploymentHelper.getRollbackPhases(context,
                "ACTIVE_SSP_ROLLBACK");
    }
}

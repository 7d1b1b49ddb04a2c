/*
 * Applies SSP config on a standby node that has just joined, reading it from a fixed file under
 * the deploy prefix. phaseExecute fails when that file is absent and otherwise returns the
 * helper's apply result. handleFtdEvent only records rollback parameters when a node state event
 * reports the HA-disabled state; it does not stop the phase. On failure, getRollbackPhases sends
 * an unarchive response with an error text and rolls back through STANDBY_CLEAN.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.messages.MessageType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Class to process SSP config on newly joined standby device.
 *
 */

public class StandbyNodeJoinSspApply extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(StandbyNodeJoinSspApply.class);
    
    @Override
    public boolean phaseExecute() {

        DeploymentContext context = getDeploymentContext();
        boolean ret = true;
        // archiveFile is only logged; the SSP config is read from the fixed path built below, not
        // from this path.
        String archiveFile = context.getDbFilePathName();
        
        String sspBDFileName = Constants.DEPLOY_PREFIX+ Constants.SSP_CONFIG_FILE_NAME;
        File sspFile = new File(sspBDFileName);
        if (sspFile.exists()) {
            logger.debug("Retaining archiveFile name for use after SSP config apply is done : " + archiveFile);
            ret = handleSspDeployWhenNewNodeJoinsToCluster(context, sspBDFileName);
        } else {
            logger.error("SspConfig.txt not found after extracting current-policy-byndle.tgz");
            ret = false;
        }
        return ret;
    }

    @Override
    public void onError(String error, DeploymentContext context) {}

    @Override
    public void handleFtdEvent(MessageType msg) {

        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.STANDBYNODEJOINSSPAPPLY.toString(), msg);
        if (isIgnorableEvent) {
            logger.info(
                    String.format("Ignoring %s in %s", msg.getName(), Phases.STANDBYNODEJOINSSPAPPLY.toString()));
            return;
        }

        switch (msg.getName()) {

        case "Cluster-Node-State-Event":
            // Only the HA-disabled state is acted on, and only by recording rollback parameters;
            // other states are ignored.
            if (DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_DISABLED) {
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            }
            break;
        default:
            logger.debug("Ignoring " + msg.getName() + " in StandbySspApply Phase");
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // For http service not running on standby
        String errorMessage;
        // IsHttpServiceFailure must be a Boolean when present. A missing value counts as false, so
        // the generic SSP error text is sent.
        if (context.get("IsHttpServiceFailure") != null && ((Boolean) context.get("IsHttpServiceFailure"))) {
            errorMessage = "App Sync failed since http service is not up on standby device";
        }
        // Deployment failure on standby
        else {
            errorMessage = "Failed to apply SSP config on standby";
        }

        // Sends the chosen text in the unarchive response before returning the STANDBY_CLEAN
        // rollback set.
        DeploymentHelper.handleNJFailuresOnStandbyAndSendUnarchiveResponse(context, errorMessage);
        return DeploymentHelper.getRollbackPhases(context, "STANDBY_CLEAN");
    }

    /**
     * Public wrapper around applySspConfigFromFile; its result becomes phaseExecute's return
     * value.
     */
    public boolean handleSspDeployWhenNewNodeJoinsToCluster(DeploymentContext context, String sspDBFileName) {

        // Applies the SSP config from the given file
        return DeploymentHelper.applySspConfigFromFile(context, sspDBFileName);
    }
}

/*
 * Restores SSP configuration from a saved file during a manual rollback. On KP devices it applies
 * the SSP ini config found in the pkg directory under DEPLOY_PREFIX if that file exists, and
 * reports success when it does not. Non-KP devices skip the work and succeed. A failure on an HA
 * standby node also sends a cluster SSP deploy failure response; the phase handles no events and
 * does nothing on error.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class SspApplyManualRollback extends AbstractDeploymentPhase {

    private static final Logger logger = Logger.getLogger(SspApplyManualRollback.class);

    @Override
    public boolean phaseExecute() {

        boolean status = false;
        // The phase name is written to the shared status message before any branch runs, so it is
        // set whichever path is taken.
        deploymentContext.getDeploymentStatusMsg().setPhase("SSP_APPLY_MANUAL_ROLLBACK");

        if(Util.isKP()) {
            // DEPLOY_PREFIX is joined to "pkg" by plain concatenation, so the prefix must end with
            // a path separator for the file to sit inside it.
            String sspFileName =
                    Paths.get(Constants.DEPLOY_PREFIX + "pkg",
                            Constants.SSP_INI_CONFIG).toString();
            logger.info("SSP file location :" + sspFileName);
            if (FileOperations.doesExist(sspFileName)) {
                logger.debug("Found " + sspFileName + " to rollback SSP config to");
                status = DeploymentHelper.applySspConfigFromFile(deploymentContext,
                        sspFileName);
            } else {
                // A missing file counts as success, since then there is no saved SSP configuration
                // to restore.
                status = true;
                logger.info(sspFileName + " to rollback SSP config not found," +
                        "may be previous deploy did not involve SSP change,marking phaseStatus:success");
            }

        } else {
            status = true; //true in this else bcoz KP flag is false
            logger.debug("Skipping execution of phase=SspApplyManualRollback as this device is non-kp");
        }

        // Only a failure on an HA standby sends the cluster failure response; success sends
        // nothing from here.
        if(!status &&
                deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
            MessageHelper.sendClusterSspDeployResponseForFailure( deploymentContext);
        }

        return status;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        // No message is handled while this phase runs.
        return false;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

    }
}

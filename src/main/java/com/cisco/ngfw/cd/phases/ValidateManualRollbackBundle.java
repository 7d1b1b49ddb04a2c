/*
 * Checks, as a deployment phase, that a manual-rollback bundle file is present before a normal
 * deployment goes on, or marks the deployment database for rollback for rollback, app-sync and
 * become-standalone deployments. On-box devices skip both and pass. phaseExecute picks the branch
 * by deployment type, and a flag set by handleFtdEvent when End-Config-Sequence arrives makes the
 * phase fail even if that branch succeeded.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.io.File;

import org.apache.log4j.Logger;

public class ValidateManualRollbackBundle extends AbstractDeploymentPhase {
    private static Logger logger = Logger.getLogger(ValidateManualRollbackBundle.class);
    /**
     * Set only by handleFtdEvent and never reset here, so once End-Config-Sequence is seen every
     * later phaseExecute on this instance returns false.
     */
    private boolean isEndConfSeqRecieved = false;

    @Override
    public boolean phaseExecute() {
        boolean status = false;
        // The phase name is recorded before the on-box check, so the status message names this
        // phase even when it is skipped.
        deploymentContext.getDeploymentStatusMsg().setPhase("VALIDATE_MANUAL_ROLLBACK_BUNDLE");
        if (HelperUtils.isOnBox()) {
           logger.debug("Device is in onbox mode. Skipping ValidateManualRollbackBundle");
           return true;
        }
        // Only these four types update the database; every other type must find the bundle file or
        // the phase fails.
        if (deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT &&
                deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS &&
                deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.BECOME_STAND_ALONE &&
                deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
            /*Search for manual_rollback_file_bundle.*/
            File file = FileOperations.searchFileUsingPattern
                    (Constants.DEPLOY_PREFIX, Constants.MANUAL_ROLLBACK_FILE_NAME);

            // A null result means no file matched the name under the deploy prefix; status stays
            // false.
            if (file != null) {
                status = true;
                logger.debug(String.format("Found %s in %s",
                        Constants.MANUAL_ROLLBACK_FILE_NAME, Constants.DEPLOY_PREFIX));
            } else {
                logger.error(String.format("Failed to find %s in %s",
                        Constants.MANUAL_ROLLBACK_FILE_NAME, Constants.DEPLOY_PREFIX));
            }
        } else {
            // Update the deployment db for the rollback
            DeploymentDbHandler ddb = new DeploymentDbHandler();
            // Any failure in this branch leaves status false: a failed connect sets it, and an
            // exception from the update propagates after the finally block.
            String currentDbFileName = Util.relocate(deploymentContext.getPolicyDbPath());
            logger.debug("Updating DeploymentInfo table in " + currentDbFileName);
            try {
                if (!ddb.connect(currentDbFileName)) {
                    logger.error("Not able to connect deployment db " +
                            "to update Deployment info table,AC Policy may not be updated properly.");
                    status = false;
                } else {
                    status = ddb.updateDbForRollbackDeployment();
                }
            } finally {
                logger.info("updated db for Rollback deployment? " + status);
                // Runs on every path, including when connect returned false or the update threw.
                ddb.disconnect();
            }
        }

        // Example: bundle found (status true) but End-Config-Sequence already received gives
        // false; bundle missing gives false whatever the flag.
        return status && !isEndConfSeqRecieved;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    /*
     * End-Config-Sequence fails this phase; other events are ignored.
     */
    @Override
    public void handleFtdEvent(MessageType msg) {
        // Matching is on the exact, case-sensitive message name.
        switch (msg.getName()) {
            case "End-Config-Sequence":
                logger.error("End-Config-Sequence is received in ValidateManualRollbackBundle Phase");
                isEndConfSeqRecieved = true;
                break;
            default:
                logger.debug("Ignoring " + msg.getName() + " in ValidateManualRollbackBundle Phase");
                break;
        }
    }
    
}

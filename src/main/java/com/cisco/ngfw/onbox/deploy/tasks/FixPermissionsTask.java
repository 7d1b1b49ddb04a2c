/*
 * Recursively gives ownership of the whole deploy archive directory to www:www through sudo chown,
 * but only for some deployment kinds. For all other deployments it only logs that the step was
 * skipped. A nonzero exit code stops the deployment with the process output attached.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FixPermissionsTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(FixPermissionsTask.class);

    private static final String SUDO = "/usr/bin/sudo";
    private static final String CHOWN = "chown";
    private static final String USER_GROUP = "www:www";
    private static final int TIMEOUT = 30000;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    private String deployArchiveDir;

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Override
    protected void execute() {


        // && binds tighter than ||, so the chown runs when an HA export is required on a Lina-only
        // deployment, or on any Snort-only deployment. Example: HA export required on a full
        // deployment gives false and skips.
        if(context.isHaExportRequired() && context.isLinaOnlyDeployment() || context.isSnortOnlyDeployment()) {
            LOGGER.info("Executing FixPermissionsTask");
            String deployArchiveDirectory = Utils.relocateFile(deployArchiveDir);
            // Targets the relocated directory itself, so -R covers everything beneath it in one
            // call.
            String[] finalCommand = new String[] { SUDO, CHOWN, USER_GROUP, "-R", deployArchiveDirectory};
            LOGGER.info("Executing command: {}", String.join(" ", finalCommand));
            ProcessResponse response = processTaskHelper.executeWithTimeout(finalCommand, TIMEOUT, true);
            if (response.getExitCode() == 0) {
                LOGGER.info("Successfully executed command: {}", finalCommand);
            } else {
                LOGGER.error("Error in executing command: {}", finalCommand);
                // The process output lines are joined with newlines and passed as the exception's
                // only argument.
                throw new DeploymentException("Could not change user permisisons of the folder: "+deployArchiveDirectory+" to "+ USER_GROUP, new String[] {String.join("\n", response.getResult())});
            }
        } else {
            LOGGER.info("Skipping permission change for current-policy-bundle.tz, since it is not required in case of normal deployment and for standalone");
        }
    }
}

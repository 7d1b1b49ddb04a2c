/*
 * For lina-only deployments that need an HA export, refreshes the FDM directory inside the current
 * policy bundle from the deploy db. When rsyncd is allowed and there are no snort objects, it also
 * copies the HA sync files from the bundle into the previous transaction directory. Otherwise it
 * only logs that it skipped. A DeploymentException from the file work is logged and rethrown, so
 * the deployment fails.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpdateCurrentPolicyBundleForLinaOnlyDeployTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCurrentPolicyBundleForLinaOnlyDeployTask.class);

    /**
     * The default rsync target for FDM files is used when the property is not set.
     */
    @Value("${haSync.filesToBundle.rsyncTarget:/ngfw/var/cisco/deploy/fdm}")
    private String fdmRsyncTargetDir;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    private String deployArchiveDir;

    /**
     * Unlike the two fields above, this has no default and must be supplied as a property.
     */
    @Value("${haSync.filesToBundle.location}")
    private String filesToBundleLocation;

    @Autowired
    private RsyncUtils rsyncUtils;

    @Override
    protected void execute() {
        // Updating the current-policy-bundle is only needed for lina only deployments that require HA export,
        // not in the case of normal deployment.
        if(context.isHaExportRequired() && context.isLinaOnlyDeployment()) {
            LOGGER.info("Executing UpdateCurrentPolicyBundleTask since " +
                    "context.isShouldHAExport() = {} ," +
                    "context.isLinaOnlyDeployment() = {}", context.isHaExportRequired(),
                    context.isLinaOnlyDeployment());
            try {
                // True unless the deployment is lina-only without snort objects. Inside this
                // branch lina-only already holds, so it is effectively true exactly when snort
                // objects are present.
                boolean replaceTxnIdInCBP = !DeploymentUtils.linaOnlyWithoutSnortObjects(context);

                NGFWFileUtils.updateFDMDirectoryInCurrentPolicyBundle(deployArchiveDir,
                        context.getDeployDbLocation(), fdmRsyncTargetDir, replaceTxnIdInCBP, filesToBundleLocation);
                // The HA sync files are copied only when both hold: rsyncd is allowed and
                // replaceTxnIdInCBP is false, meaning there are no snort objects.
                if (rsyncUtils.isRsyncdAllowed()) {
                    // Places the ha sync and ha delta sync sqlites that exist in the cbp in the
                    // previous transaction directory
                    if (!replaceTxnIdInCBP) {
                        LOGGER.info("placing HA sync and HA delta sync sqlites in previous transaction directory");
                        NGFWFileUtils.copyHaSyncFilesToTxIdFromCPB(deployArchiveDir, context.getDeployDbLocation(), fdmRsyncTargetDir);
                    }
                }
            } catch (DeploymentException e) {
                LOGGER.error("UpdateCurrentPolicyBundleTask Task failed " + e);
                throw e;
            }
        } else {
            LOGGER.info("Skipping updating current-policy-bundle, since it is not required in case of " +
                    "normal deployment");
        }
    }

}

/*
 * Runs the Snort export for a deployment, or, for a Lina-only deployment without Snort objects,
 * has the export handler reuse the Snort data of the previous deployment instead.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deployment.sqlite.OnDeploymentSnortExportHandler;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnortExportTask extends FTDDeploymentTask {

    private final OnDeploymentSnortExportHandler onDeploymentSnortExportHandler;

    @Autowired
    public SnortExportTask(OnDeploymentSnortExportHandler onDeploymentSnortExportHandler) {
        this.onDeploymentSnortExportHandler = onDeploymentSnortExportHandler;
    }

    @Override
    public void execute() throws DeploymentException {
        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true " +
                        "and there is no snort objects.");
            logger.info("Reusing the Snort data from previous deployment to not lose it.");

            // Reuse rather than a plain skip keeps the earlier Snort data in place for this
            // deployment.
            onDeploymentSnortExportHandler.reuseSnortDataFromPreviousDeployment();
        } else {
            // Full export path, taken whenever the Lina-only check above is false.
            onDeploymentSnortExportHandler.execute();
        }
    }
}

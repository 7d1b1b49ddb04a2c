/*
 * Generates the SSP configuration into the staged deploy db, passing along whether this is a delta
 * deployment. It then stores on the shared context whether any SSP config resulted, so later tasks
 * can read it.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;

import java.sql.SQLException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportSSPConfigDeployTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportSSPConfigDeployTask.class);

    @Autowired
    private DeployGenerator deployGenerator;

    @Override
    protected void execute() {
        boolean hasDeployToSSP;
        try {
            // generateConfig reports whether there is config to deploy to SSP; the repository and
            // the delta flag are handed through unchanged.
            hasDeployToSSP = deployGenerator.generateConfig(deployDBLocation, deploymentRepository, context.isDeltaDeployment());
        } catch (SQLException e) {
            LOGGER.error("exporting ssp config to sqlite failed");
            LOGGER.error(e.getMessage());
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new DeploymentException("exporting ssp config to sqlite failed", e);
        }

        // This line is reached only when generation succeeded; after a SQLException the context
        // flag is left untouched.
        context.setHasSSPConfig(hasDeployToSSP);
    }


}

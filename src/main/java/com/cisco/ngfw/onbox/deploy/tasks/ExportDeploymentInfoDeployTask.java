/*
 * Writes one row of deployment info into the staged deploy database: a timestamp, a fixed zero
 * value and the appliance UUID. The timestamp comes from the name of the directory that holds the
 * deploy db file, or from the current time when that name is not a number. A SQL failure is logged
 * with its stack trace and rethrown as a DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentInfoTableExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportDeploymentInfoDeployTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDeploymentInfoDeployTask.class);

    @Autowired
    private DeploymentInfoTableExporter deploymentInfoTableExporter;

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Override
    protected void execute() {
        new RepositoryParam().userName("");
        Long timestampLong;
        try {
           // The parent directory name is parsed as the timestamp. For example, a location of
           // /archive/12345/deploy.db gives 12345.
           timestampLong = Long.valueOf(new File(deployDBLocation).getParentFile().getName());
        } catch(NumberFormatException e) {
            LOGGER.warn("could not get a timestamp from the deploy db location, generating a new timestamp");
            // Integer division turns milliseconds into whole epoch seconds, so 1234567 ms becomes
            // 1234 s.
            timestampLong = System.currentTimeMillis()/1000;
        }

        try {
            deploymentInfoTableExporter.exportDeploymentInfoToSqliteFile(
                deployDBLocation,
                timestampLong,
                0,
                systemInformationRepository
                    .getObjectForClass(FTDSystemInformation.class)
                    .map(sysInfo -> sysInfo.getApplianceUuid())
                    .orElseThrow(() -> {
                        logger.error("Error getting appliance uuid from System information object");
                        return new ApplicationException("GENERAL.unknownError");
                    })
            );
        } catch (SQLException e) {
            LOGGER.error("failed to write deployment info sqlite table entries");
            LOGGER.error(e.getMessage());
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new DeploymentException("failed to write deployment info sqlite table entries", e);
        }

        LOGGER.info("Exported DEPLOYMENT_INFO table entries to SqliteFile : {}", getDeployDBLocation());
    }
}

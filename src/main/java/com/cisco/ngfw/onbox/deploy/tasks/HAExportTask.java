/*
 * Runs a full configuration export to SQLite through the HA export service when the deployment
 * context requires an HA export; otherwise it logs and returns. The device software version comes
 * from system information, or an empty string if none is stored. Any exception from the export is
 * logged and replaced by an ApplicationException with the EXPORT.exportFail key.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ha.HaNeo4jToSqliteExportService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HAExportTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(HAExportTask.class);

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    private HaNeo4jToSqliteExportService haNeo4jToSqliteExportService;

    @Override
    protected void execute() throws DeploymentException {
        if(!(context.isHaExportRequired())) {
            logger.info("skipping HA full export");
            return;
        }

        HAImporterParam param = new HAImporterParam();
        // Tags the parameter with the HA_IMPORT_EXPORT request source, which the delta export task
        // does not set.
        param.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);
        String softwareVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getSoftwareVersion).orElse("");
        try {
            logger.info("Calling Sqlite based export-service, full export");
            // The first two arguments are null, and false selects the full export rather than the
            // delta export.
            haNeo4jToSqliteExportService.exportConfig(null, null, false, softwareVersion, param);
            logger.info("Done calling Sqlite based export-service, full export");
        } catch (NGFWApplicationException nae) {
            logger.error("Unable to export configuration", nae);
            throw new ApplicationException("EXPORT.exportFail");
        } catch (Exception e) {
            logger.error("Unexpected exception full export", e);
            throw new ApplicationException("EXPORT.exportFail");
        }
    }
}

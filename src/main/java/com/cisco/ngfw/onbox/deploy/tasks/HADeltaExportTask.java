/*
 * Runs a delta export of the configuration to SQLite through the HA export service when the
 * deployment context requires an HA export; otherwise it logs and returns. The device software
 * version comes from system information, or an empty string if none is stored. Any exception from
 * the export is logged and replaced by an ApplicationException with the EXPORT.exportFail key, so
 * callers see one failure type.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ha.HaNeo4jToSqliteExportService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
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
public class HADeltaExportTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(HADeltaExportTask.class);

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    private HaNeo4jToSqliteExportService haNeo4jToSqliteExportService;

    @Override
    protected void execute() {
        if (!(context.isHaExportRequired())) {
            LOGGER.info("skipping HA delta export");
            return;
        }

        // Unlike HAExportTask, no request source is set on this parameter.
        HAImporterParam param = new HAImporterParam();
        String softwareVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getSoftwareVersion).orElse("");
        try {
            LOGGER.info("Calling Sqlite based export-service, delta export");
            // The first two arguments are null, and true selects the delta export.
            haNeo4jToSqliteExportService.exportConfig(null, null, true, softwareVersion, param);
            LOGGER.info("Done calling Sqlite based export-service, delta export");
        } catch (NGFWApplicationException nae) {
            LOGGER.error("Unable to export delta configuration", nae);
            throw new ApplicationException("EXPORT.exportFail");
        } catch (Exception e) {
            LOGGER.error("Unexpected exception delta export", e);
            throw new ApplicationException("EXPORT.exportFail");
        }
    }
}

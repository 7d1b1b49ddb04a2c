/*
 * Reads the device software version from FTDSystemInformation and splits it on "-" into build and
 * schema parts. It writes these into the DatabaseInfo kept under a fixed UUID, updating that
 * record when found and creating it otherwise. Both paths reset restoredFromBackup to NONE, and
 * deltaBootstrap is never consulted, so every bootstrap rewrites the versions. A missing system
 * information object aborts with GENERAL.unknownError before any DatabaseInfo is read or written.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/*
 * Records the software, build and schema versions in the single DatabaseInfo object,
 * creating it if it does not exist yet.
 */
@Component
public class DBSchemaBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DBSchemaBootstrap.class);

    @Value("${db.schemaVersion}")
    private String schemaVersion;

    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        DatabaseInfo databaseInfo;
        ServiceParam param = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // A missing FTDSystemInformation, or one whose getSoftwareVersion is null (Optional.map
        // then yields empty), throws here, so softwareVersion is never null below.
        String softwareVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .map(FTDSystemInformation::getSoftwareVersion)
                .orElseThrow(() -> {
                    logger.error("Error occurred in getting Software version from System information object");
                    return new ApplicationException("GENERAL.unknownError", new String[0]);
                });
        // Example: "6.2.0-123" gives build "6.2.0" and schema "123"; with more hyphens only the
        // first two pieces are used. The string must contain at least one "-", since index 1 is
        // read in both branches.
        String[] swVersion = softwareVersion.split("-");
        // check for the version is present
        databaseInfo = managementEntityService.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
        if (null != databaseInfo) {
            databaseInfo.setSoftwareVersion(softwareVersion); // software version
            databaseInfo.setBuildVersion(swVersion[0]); // build version
            databaseInfo.setSchemaVersion(swVersion[1]); // schema version
            // Cleared on every bootstrap, whatever value the stored record held.
            databaseInfo.setRestoredFromBackup(BackupStateType.NONE);
            logger.info("SoftwareVersion: " + databaseInfo.getSoftwareVersion());
            logger.info("BuildVersion: " + databaseInfo.getBuildVersion());
            logger.info("SchemaVersion: " + databaseInfo.getSchemaVersion());
            param.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            managementEntityService.update(DatabaseInfo.class, databaseInfo, param);
            logger.info("There is already a DatabaseInfo instance, Class updated.");
            return;
        }

        // If no DatabaseInfo object is persisted, we can assume it is the initial setup
        databaseInfo = new DatabaseInfo();
        databaseInfo.setSoftwareVersion(softwareVersion); // software version
        databaseInfo.setBuildVersion(swVersion[0]); // build version
        databaseInfo.setSchemaVersion(swVersion[1]); // schema version
        databaseInfo.setRestoredFromBackup(BackupStateType.NONE);
        // Set explicitly so the getObjectByUuid lookup above matches this record on later runs.
        databaseInfo.setUuid("00000001-0000-0000-0000-000000000001");

        logger.info("SoftwareVersion: " + databaseInfo.getSoftwareVersion());
        logger.info("BuildVersion: " + databaseInfo.getBuildVersion());
        logger.info("SchemaVersion: " + databaseInfo.getSchemaVersion());
        param.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        managementEntityService.create(DatabaseInfo.class, databaseInfo, param);
    }
}

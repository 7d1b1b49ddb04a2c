package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ObjectState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * UpgradeExportServiceUtil implements ExportServiceUtil for handling
 * EXPORT_TYPE_UPGRADE use-case. See base class ExportServiceUtil for details.
 */
@Deprecated
@Component
public class UpgradeExportServiceUtil extends ExportServiceUtil {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeExportServiceUtil.class);

    /**
     * Handles exporting for upgrade case.
     */
    @Override
    @WriteLock(timeout=240000L)
    public long exportConfig(String finalFilename, String exportVersion,
            ProgressHandler progressHandler, ImporterParam param) throws NGFWApplicationException {
        return  exportConfigByType(ExportType.EXPORT_TYPE_UPGRADE,finalFilename,exportVersion, progressHandler, param);
    }
    
    /**
     * Validates if it is ok to start export process in upgrade case.
     * Returns error = 1 if objects are being deployed or are committed but
     * not deployed; otherwise returns 0.
     */
    @Override
    protected long preExportValidation(ExportType exportType,
        ProgressHandler progressHandler, ImporterParam param) throws NGFWApplicationException {
        long numberOfCommittedObjs = 0;
        long numberOfDeployedObjs = 0;
        long numberOfDeployingObjs = 0;
        
        // Case 1: Deployment in progress
        numberOfDeployingObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING,  param);

        if(0L < numberOfDeployingObjs ) {
            if(null != progressHandler) {
                progressHandler.progressEvent("Error. Deployment in progress. Cannot export.");
            }
            logger.error("Deployment in progress. Cannot export:" + numberOfDeployingObjs);
            return 1L;
        }

        numberOfCommittedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.COMMITTED,  param);
        numberOfDeployedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED,  param);

        // Any committed objects block the export, whether deployed objects also exist ("mixed") or
        // not. Both branches return 1.
        if(0 != numberOfCommittedObjs) {
            // Committed objects that are not deployed
            if(null != progressHandler) {
                progressHandler.progressEvent("Error. Cannot export if deployment is not performed:" + numberOfCommittedObjs + "/" + numberOfDeployedObjs);
            }
            if (0 != numberOfDeployedObjs) {
                logger.error("Mixed configuration. Cannot export if deployment is not performed:" + numberOfCommittedObjs + "/" + numberOfDeployedObjs);
                return 1L;
            } else {
                logger.error("Committed configuration. Cannot export if deployment is not performed:" + numberOfCommittedObjs + "/" + numberOfDeployedObjs);
                return 1L;
            }
        }

        // Case 2: Valid export config state
        // Look for committed objects to mark them as deployed
        int objectsMarkedForDeployment = deploymentRepository.markObjectsForDeployment();
        if (objectsMarkedForDeployment > 0) {
            logger.info("Found " + objectsMarkedForDeployment + " objects in COMMITTED state.  Marking them as deployed.");
            deploymentRepository.markObjectsForDeploymentCompleted();
        }

        logger.info("Processing... Number of User objects in DB:" + numberOfCommittedObjs + "/" + numberOfDeployedObjs);
        if(null != progressHandler) {
            progressHandler.progressEvent("Processing... Checking number of Committed/Deployed User objects in DB:" + numberOfCommittedObjs + "/" + numberOfDeployedObjs);
        }
        
        // The state is set only when counts are positive. If both are 0, exportObjectState keeps
        // its previous value.
        if ((0 < numberOfDeployedObjs)) {
            //Existing DB exists and it is deployed
            exportObjectState = ExportObjectState.EXPORT_STATE_DEPLOYED;
        } else if ((0 < numberOfCommittedObjs))
        {
            //Existing DB exists and it is committed but not deployed
            exportObjectState = ExportObjectState.EXPORT_STATE_COMMITTED;
        }

        return 0L;
    }
}

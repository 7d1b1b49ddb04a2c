/*
 * Finishes the bootstrap inside one transaction, running one step on every call and a second only
 * on delta bootstraps. First it marks the DatabaseInfo record with the fixed UUID as successfully
 * bootstrapped. On a delta bootstrap it then loads DeploymentInfo, clears the last deployed config
 * checksum and sets the force-deployment flag. The flag is true only if any COMMITTED config
 * entities exist outside DeploymentDataRepository.objectsToSkip. If DeploymentInfo is missing, the
 * error is logged and the DatabaseInfo update still stands.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.relations.ObjectState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PostBootstrapUpdates extends EntityBootstrap {
    private static Logger logger = LoggerFactory.getLogger(PostBootstrapUpdates.class);

    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    protected DeploymentRepository deploymentRepository;
    
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("post bootstrap updates - start");
        // Every service and repository call in this method uses this INTERNAL-source parameter.
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        DatabaseInfo dbInfo = managementEntityService.getObjectByUuid(DatabaseInfo.class,
                "00000001-0000-0000-0000-000000000001", param);
        // This success flag is written on every call, whether or not the bootstrap is a delta.
        dbInfo.setIsBootstrapSuccessFul(Boolean.TRUE);
        managementEntityService.update(DatabaseInfo.class, dbInfo, param);

        // Full bootstraps stop after the DatabaseInfo update; only delta bootstraps touch
        // DeploymentInfo.
        if (deltaBootstrap) {
            logger.info("delta bootstrap detected, setting deploymentInfo checksum to null");

            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            if(deploymentInfo != null) {
                deploymentInfo.setLastDeployedConfigChecksum(null);

                //count objects created during delta-bootstrap
                long committedCount = configurationEntityRepository.getCountByStateExcludingObjects(ConfigEntity.class, ObjectState.COMMITTED,
                     DeploymentDataRepository.objectsToSkip, param);

                logger.info("Number of COMMITTED ConfigEntities added/updated during delta-bootstrap: {}", committedCount);
                // Set explicitly in both branches, so a TRUE left over from an earlier run is
                // cleared: a count of 3 gives TRUE and a count of 0 gives FALSE.
                if (committedCount > 0) {
                    deploymentInfo.setForceDeployment(Boolean.TRUE);
                } else {
                    deploymentInfo.setForceDeployment(Boolean.FALSE);
                } 
                // One update writes back both the cleared checksum and the new force-deployment
                // flag.
                deploymentRepository.updateDeploymentInfo(deploymentInfo);
                logger.info("successfully updated deploymentInfo checksum");
            } else {
                // Only logs; no exception is thrown, so the transaction still commits the
                // DatabaseInfo change.
                logger.error("unable to retreive DeploymentInfo from database");
            }
        }
        logger.info("post bootstrap updates - end");
    }
}

/*
 * Makes sure the deployment record exists under a fixed UUID, creating one that forces the next
 * deployment if none is found. An existing record is left untouched, and the deltaBootstrap flag
 * is not consulted. DefaultEntityBootstrapBase.createDeploymentInfo performs the same lookup and
 * creation.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "DeploymentInfoBootstrap", description= "Setting up Deployment information")
public class DeploymentInfoBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentInfoBootstrap.class);

    @Autowired
    private ManagementEntityService managementEntityService;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam()
                .userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        /* Check if a DeploymentInfo object already exists. */
        DeploymentInfo deploymentInfo = managementEntityService.getObjectByUuid(DeploymentInfo.class,
                "00000002-0000-0000-0000-000000000001", serviceParam);
        // Returning early keeps an existing record's forceDeployment value unchanged.
        if (null != deploymentInfo) {
            LOGGER.info("There is already a default DeploymentInfo.");
            return;
        }

        deploymentInfo = new DeploymentInfo();
        // A forced deployment on a new record means the first deployment runs even without tracked
        // changes.
        deploymentInfo.setForceDeployment(Boolean.TRUE);
        deploymentRepository.createDeploymentInfo(deploymentInfo);

        LOGGER.info("Created DeploymentInfo:" + deploymentInfo);
    }
}

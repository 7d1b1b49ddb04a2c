package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentScheduleRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.deploy.NormalDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentServiceManager;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.license.LicenseManager;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Starts deployments only after checking HA node states and, in most cases, the base license.
 */
@Component
public class DeploymentService {
    @Autowired
    DeploymentServiceManager deploymentServiceManager;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    DeploymentScheduleRepository deploymentScheduledRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    NGFWEventBus eventBus;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    DeploymentUtils deploymentUtils;

    @Autowired
    HAStatusRepository haStatusRepository;

    @Value("${easySetup.deployment.file}")
    private String easySetupDeployFile;

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);

    /**
     * Starts a regular (NEW) deployment schedule.
     *
     * @param name
     * @param param
     * @return DeploymentStatus
     * @throws NGFWApplicationException
     */
    public DeploymentStatus startDeployment(String name, ServiceParam param) throws NGFWApplicationException {
        return startDeployment(name, DeploymentSchedule.DeploymentType.NEW, param);
    }

    /**
     * Starts a deployment schedule of the given type after validating the HA node
     * states and the base license.
     *
     * @param name
     * @param deploymentType
     * @param param
     * @return DeploymentStatus
     * @throws NGFWApplicationException
     */
    public DeploymentStatus startDeployment(String name, DeploymentSchedule.DeploymentType deploymentType, ServiceParam param)
            throws NGFWApplicationException {
        // The type is logged alongside the name so Easy Setup deployments can be told apart from
        // regular ones.
        logger.info("Starting a new deployment:" + name + "/" + deploymentType);

        RepositoryParam haRepoParam = new RepositoryParam();
        // HA status is read from the single entity named "default".
        HAStatus haStatus = haStatusRepository.getEntity("default", haRepoParam);
        // Validate HA node state
        NormalDeploymentValidator.validateNodeStates(haStatus, deploymentType);

        //Unless Easy Setup is deploying or still ongoing, a deployment fails when the base license is missing.
        if (DeploymentSchedule.DeploymentType.EASY_SETUP_DEPLOYMENT != deploymentType
                && !isEasySetupOngoing()
                && licenseManager.isMissingBaseLicense()) {
            // Easy Setup is exempt from this check because its own deployment, or one still
            // running in the background, may happen before a license is present.
            logger.error("Unable to initialize deployment due to missing BASE License");
            throw new DeploymentException(new MessageData("VAL.invalidLicenseForDeployment", new String[0]));
        }
        // The schedule repository creates and starts the deployment; this service only adds the
        // checks beforehand.
        return deploymentScheduledRepository.startDeployment(name, deploymentType, param);
    }

    /**
     * Starts the first deployment of the Easy Setup flow, on its final step.
     *
     * @throws NGFWApplicationException
     */
    public void startFirstDeploymentForEasySetup() throws NGFWApplicationException {
        // An empty user name is set because no user starts this deployment; it runs as the final
        // step of Easy Setup.
        ServiceParam param = (ServiceParam) new ServiceParam().userName("");
        startDeployment(
            "Device Setup Automatic Deployment (Final Step)",
            DeploymentSchedule.DeploymentType.EASY_SETUP_DEPLOYMENT,
            param);
    }

    /**
     * Check if easy setup deployment running in the background
     * @return true if the easy setup deployment file exists, otherwise false.
     */
    public boolean isEasySetupOngoing() {
        // Easy Setup counts as ongoing while its marker file exists at the relocated path.
        File ESDeployFile = new File(Utils.relocateFile(easySetupDeployFile));
        logger.info("Easy-Setup ongoing:" + ESDeployFile.exists());
        // The file is checked again here, so the logged value and the returned value can differ if
        // the file changes in between.
        return ESDeployFile.exists();
    }
}

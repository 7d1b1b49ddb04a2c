package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.deploy.DeploymentValidator;
import com.cisco.ngfw.onbox.backend.validators.deploy.HABreakDeploymentValidator;
import com.cisco.ngfw.onbox.backend.validators.deploy.HAJoinDeploymentValidator;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates HA join and break requests and then schedules them through DeploymentService.
 */
@Component
public class HADeploymentService {

    @Autowired
    DeploymentService deploymentService;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    HAStatusRepository haStatusRepository;

    @Autowired
    InterfacePresenceRepository interfacePresenceRepository;

    private static final Logger logger = LoggerFactory.getLogger(HADeploymentService.class);

    /**
     * Validates and schedule a new deployment.
     *
     * @param username        the user id
     * @param deploymentType  the deployment type
     * @param param           the service operation parameters
     * @param hostState       the host state
     * @param cls             the application object representing the host state
     * @param <T>             host state type
     * @return the given host state
     * @throws NGFWApplicationException
     */
    public <T extends DeploymentStatus> T startHaDeployment(
            String username,
            DeploymentType deploymentType,
            ServiceParam param,
            T hostState,
            Class<T> cls) throws NGFWApplicationException {

        // Scheduling happens only if every check in validate passes. Any failure throws before a
        // job exists.
        validate(username, deploymentType, param, hostState, cls);

        deploymentService.scheduleDeploymentJob(username, hostState, deploymentType, param.isForceOperation(), false, param);

        // Returns the same hostState instance that was handed to the scheduler.
        return hostState;
    }

    /**
     * Validates a state change sought through HA deployment.
     *
     * @param username        the user id
     * @param deploymentType  the deployment type
     * @param param           the service operation parameters
     * @param hostState       the host state
     * @param cls             the application object representing the host state
     * @param <T>             host state type
     * @throws NGFWApplicationException
     */
    public <T extends DeploymentStatus> void validate(
            String username,
            DeploymentType deploymentType,
            ServiceParam param,
            T hostState,
            Class<T> cls) throws NGFWApplicationException {
        // The checks run in a fixed order: regen flag, mandatory full deploy, interface presence,
        // then node state. The first failing check decides which error is reported.
        logger.info("Starting an HA deployment:" + username + "/" + deploymentType);

        // validate that for HA join and break, no mandatory deployment is needed
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();

        // Refuse HA actions while a refresh of the deployment data is requested
        validateDeploymentRegenFlag(hostState);
        // A pending mandatory full deployment blocks both HA join and HA break, not only join.
        if (deploymentInfo != null && deploymentInfo.getForceDeployment()) {
            logger.error("ForceDeployment is true, HA Join cannot be performed as a mandatory full deploy is needed" +
                    deploymentType);
            throw new DeploymentException("VAL.haMandatoryDeploymentNeeded",
                    new String[]{deploymentType.getValue()});
        }

        // before scheduling the deployment job, check interface presence
        DeploymentValidator.validateInterfacePresence(interfacePresenceRepository);

        // We need a HAStatus entity anyway at this point.
        HAStatus haStatus = haStatusRepository.getEntity("default", RepositoryParam.internal().
                forceOperation(true));

        // For a break, hostState must actually be a BreakHAStatus, or this cast throws
        // ClassCastException.
        if (DeploymentType.HA_BREAK_DEPLOYMENT.equals(deploymentType)) {
            HABreakDeploymentValidator.validateHABreakOptions((BreakHAStatus) hostState, haStatus);
            // The force flag is passed only to the break node-state check. Join validation ignores
            // it.
            HABreakDeploymentValidator.validateNodeStates(haStatus, deploymentType,
                    param.isForceOperation());
        } else if (DeploymentType.HA_JOIN_DEPLOYMENT.equals(deploymentType)) {
            HAJoinDeploymentValidator.validateNodeStates(haStatus, deploymentType);
        } else {
            logger.error("need a HA deployment type if we made it this far. deployment denied.");
            throw new DeploymentException("DEPLOY.error");
        }
    }

    /**
     * A host state that asks for the deployment data to be regenerated blocks every HA action.
     */
    private static void validateDeploymentRegenFlag(DeploymentStatus deploymentStatus) {
        if (deploymentStatus.isForceRefreshDeploymentData()) {
            throw new DeploymentException("VAL.cannotProceedHaActionWithRegenFlag");
        }
    }
}

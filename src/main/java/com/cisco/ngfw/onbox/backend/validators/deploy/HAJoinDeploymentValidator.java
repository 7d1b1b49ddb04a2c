/*
 * Decides whether an HA join deployment may run. The HA configuration must exist with a node role,
 * the node must not already be in HA, nothing may be pending deployment, and interface presence
 * must be unchanged. validateDeployment runs these checks in that order and returns every
 * violation found rather than stopping at the first. validateNodeStates is static, so it can also
 * be called with just an HAStatus, through an overload that throws on the first violation.
 */
package com.cisco.ngfw.onbox.backend.validators.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that validates the preconditions for invoking JoinDeployment.
 */

@Component("HAJoinDeploymentValidator")
public class HAJoinDeploymentValidator implements DeploymentValidator {
    private static Logger logger = LoggerFactory.getLogger(HAJoinDeploymentValidator.class);

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected HAStatusRepository haStatusRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    private DeploymentDataRepository deploymentDataRepository;

    @Autowired
    InterfacePresenceRepository interfacePresenceRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public List<MessageData> validateDeployment(DeploymentWork work, RepositoryParam param) {

        List<MessageData> violations = new ArrayList<>(0);

        // The status is loaded under the key "default" with the caller's parameters and passed to
        // validateNodeStates, which does no lookup of its own.
        HAStatus haStatus = haStatusRepository.getEntity("default", param);
        validateHAConfiguration(violations, param);
        validateNodeStates(violations, haStatus, work);



        validatePendingChanges(violations, param);

        DeploymentValidator.validateInterfacePresence(interfacePresenceRepository, violations);

        return violations;
    }

    private void validateHAConfiguration (List<MessageData> violations, RepositoryParam param) {
        // The HA configuration is fetched by a fixed UUID. A missing object and an object without
        // a node role both count as no HA configuration.
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class,
                                                                                 "76ha83ga-c872-11f2-8be8-8e45bb1943c0",
                                                                                 param);
        if (haConfig == null || haConfig.getNodeRole() == null) {
            violations.add(new MessageData("VAL.haConfigurationDoesNotExist", new String[0]));
        }
    }

    public static void validateNodeStates(List<MessageData> violations, HAStatus haStatus, DeploymentWork work) {

        DeploymentType deploymentType = work.getDeploymentType();
        try {
            // HAStatusRepository.inHA decides what counts as being in HA. An
            // IllegalArgumentException from it becomes a general error carrying the exception
            // message instead of propagating.
            if (HAStatusRepository.inHA(haStatus)) {
                logger.error(deploymentType.getValue() + " deployment can only be run on nodes in the SINGLE_NODE state. Current state is: " +
                             haStatus.getNodeState().toString());
                // The message always names the join deployment type and the SINGLE_NODE state,
                // whatever type the work carries.
                violations.add(new MessageData("DEPLOY.invalidNodeState", DeploymentType.HA_JOIN_DEPLOYMENT.getValue(),
                                                HANodeState.SINGLE_NODE.toString()));

            }
        } catch (IllegalArgumentException e) {
            logger.error("Exception occured while trying to get HA configuration status", e);
            violations.add(new MessageData("DEPLOY.generalError", new String[] { e.getMessage() }));
        }

        logger.info("Node not in HA mode");
    }

    /**
     *
     * Simple instance validation
     *
     *
     * @param haStatus
     * @param deploymentType

     * @throws DeploymentException on encountering error
     */


    public static void validateNodeStates(HAStatus haStatus, DeploymentType deploymentType) {
        DeploymentWork work = new DeploymentWork();
        work.setDeploymentType(deploymentType);

        List<MessageData> msgData = new ArrayList<>(1);
        // Only the first collected violation becomes the thrown DeploymentException.
        validateNodeStates(msgData, haStatus, work);

        if (!msgData.isEmpty()) {
            throw new DeploymentException(msgData.get(0).getMessageTemplate(), msgData.get(0).getExpressionVariables());
        }
    }

    /**
     * Runs three independent checks, each of which can add the same
     * VAL.haMandatoryDeploymentNeeded message. All three always run, so one call can report that
     * message up to three times.
     */
    protected void validatePendingChanges(List<MessageData> violations, RepositoryParam param) {
        // A force-deployment flag left set in the stored deployment info means a normal deployment
        // must run first.
        if (deploymentRepository.getDeploymentInfo().getForceDeployment()) {
            logger.error("Mandatory deployment is needed, kindly perform a normal deployment before proceeding.");
            violations.add(new MessageData("VAL.haMandatoryDeploymentNeeded", new String[] { DeploymentType.HA_JOIN_DEPLOYMENT.getValue() }));
        } else {
            logger.info("Force deployment is not set by a previous deployment, hence continuing");
        }

        // A configuration restored from backup also requires a normal deployment before joining.
        if (DeploymentUtils.isRestoredFromBackup(managementEntityRepository)) {
            logger.error("Mandatory deployment is needed, kindly perform a normal deployment before proceeding.");
            violations.add(new MessageData("VAL.haMandatoryDeploymentNeeded", new String[] { DeploymentType.HA_JOIN_DEPLOYMENT.getValue() }));
        } else {
            logger.info("Not restored from a backup, hence continuing");
        }
        DeploymentData deploymentData = deploymentDataRepository.getEntity("default", param);
        // Passes only when deployment data exists and reports zero objects to deploy; a missing
        // record counts as pending changes. For example, a null record or one with 3 objects adds
        // a violation, while 0 objects does not.
        if (!Objects.isNull(deploymentData) && deploymentData.getNumberOfObjectsToDeploy() == 0) {
            logger.info("No pending changes to deploy for HA Join");
        } else {
            logger.error("Before joining HA, any pending changes need to be deployed.");
            violations.add(new MessageData("VAL.haMandatoryDeploymentNeeded", new String[] { DeploymentType.HA_JOIN_DEPLOYMENT.getValue() }));
        }


    }
}

/*
 * Decides whether a normal deployment may run by checking the local and peer HA states, interface
 * presence, and whether turning off the regenerate-deployment-data option is allowed after the
 * previous deployment. validateDeployment collects violations into a list, but the HA state check
 * throws a DeploymentException on failure, so a bad node or peer state ends the call before the
 * later checks run. The regeneration check compares the current deployment status with the most
 * recent other status by start time.
 */
package com.cisco.ngfw.onbox.backend.validators.deploy;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.tasks.RepopulateDeploymentConfigTask;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A class that validates the preconditions for invoking Normal Deployment.
 */

@Component("NormalDeploymentValidator")
public class NormalDeploymentValidator implements DeploymentValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalDeploymentValidator.class);
    /**
     * Lists the peer states in which an active node may deploy; a peer in any other state, such as
     * negotiating or syncing configuration, blocks it.
     */
    protected static Set<HANodeState> ALLOWED_DEPLOYMENT_HA_PEER_STATES = new HashSet<>(4);
    static {
        ALLOWED_DEPLOYMENT_HA_PEER_STATES.add(HANodeState.HA_STANDBY_NODE);
        ALLOWED_DEPLOYMENT_HA_PEER_STATES.add(HANodeState.HA_FAILED_NODE);
        ALLOWED_DEPLOYMENT_HA_PEER_STATES.add(HANodeState.HA_DISABLED_NODE);
        ALLOWED_DEPLOYMENT_HA_PEER_STATES.add(HANodeState.HA_UNKNOWN_NODE);

    }
    private final HAStatusRepository haStatusRepository;
    private final InterfacePresenceRepository interfacePresenceRepository;
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Dependencies arrive through the constructor, so the fields are final and set once.
     */
    public NormalDeploymentValidator(HAStatusRepository haStatusRepository,
                                     InterfacePresenceRepository interfacePresenceRepository,
                                     ManagementEntityRepository managementEntityRepository) {

        this.haStatusRepository = haStatusRepository;
        this.interfacePresenceRepository = interfacePresenceRepository;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public List<MessageData> validateDeployment(DeploymentWork work, RepositoryParam param) {

        List<MessageData> violations = new ArrayList<>(0);

        // The HA status is read with internal, force-operation parameters rather than the caller's
        // param.
        HAStatus haStatus = haStatusRepository.getEntity("default", RepositoryParam.internal().forceOperation(true));

        validateNodeStates(violations, haStatus, work.getDeploymentType());

        DeploymentValidator.validateInterfacePresence(interfacePresenceRepository, violations);

        // The current status is looked up by the UUID carried on the work item.
        DeploymentStatus currentStatus = managementEntityRepository.getObjectByUuid(DeploymentStatus.class,
                                                                                    work.getDeploymentStatusUuid(),
                                                                                    param);
        Optional<DeploymentStatus> previousDeploymentStatus = getPreviousDeploymentStatus(currentStatus, param);

        // When no earlier status exists, the regeneration check is skipped.
        previousDeploymentStatus.ifPresent(
                previousStatus -> violations.addAll(validateDeploymentRegenFlag(currentStatus, previousStatus)));

        return violations;
    }

    private Optional<DeploymentStatus> getPreviousDeploymentStatus(DeploymentStatus currentStatus,
                                                                   RepositoryParam param) {
        // Every status the repository returns is loaded, and the current one is then removed so it
        // cannot be picked as its own predecessor.
        Collection<DeploymentStatus> allStatuses = managementEntityRepository.getAll(DeploymentStatus.class,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    param).getEntities();
        // Removal relies on DeploymentStatus equality; if nothing remains, the result is empty.
        allStatuses.remove(currentStatus);
        // The predecessor is the remaining status with the largest start time; for example, start
        // times 100 and 250 pick the one at 250.
        return allStatuses.stream().max(Comparator.comparingLong(DeploymentStatus::getStartTime));
    }


    public static void validateNodeStates(List<MessageData> violations,
                                          HAStatus haStatus,
                                          DeploymentType deploymentType) {

        HANodeState nodeState = haStatus.getNodeState();
        // Only SINGLE_NODE and HA_ACTIVE_NODE may deploy. Any other state both records
        // DEPLOY.invalidNodeState in the list and throws, with the deployment type and current
        // state as the exception's variables.
        if (nodeState != HANodeState.SINGLE_NODE && nodeState != HANodeState.HA_ACTIVE_NODE) {
            LOGGER.error(deploymentType.getValue() + " deployment can only be run on nodes in the SINGLE_NODE or " +
                    "HA_ACTIVE_NODE state. Current state is: " + nodeState.toString());
            violations.add(new MessageData("DEPLOY.invalidNodeState", new String[0]));
            throw new DeploymentException("DEPLOY.invalidNodeState",
                                          new String[] { deploymentType.getValue(),
                                          haStatus.getNodeState().toString() });
        }

        // A single node has no peer to check, but an active node also needs its peer in one of
        // ALLOWED_DEPLOYMENT_HA_PEER_STATES.
        if (nodeState == HANodeState.HA_ACTIVE_NODE) {

            HANodeState peerState = haStatus.getPeerNodeState();
            LOGGER.info("Node role [" + haStatus.getNodeRole().toString() + "], state [" + nodeState.toString() + "]," +
                    " peer state [" + peerState.toString() + "]");
            // For example, an active node whose peer is HA_STANDBY_NODE passes, while a peer in
            // HA_NEGOTIATING_NODE throws DEPLOY.invalidPeerState with the type and peer state.
            if (!ALLOWED_DEPLOYMENT_HA_PEER_STATES.contains(peerState)) {
                LOGGER.error(deploymentType.getValue() + " deployment can only be run on active node when peer is " +
                        "done with HA configuration.");
                violations.add(new MessageData("DEPLOY.invalidPeerState", new String[0]));
                throw new DeploymentException("DEPLOY.invalidPeerState",
                                              new String[] { deploymentType.getValue(),
                                              haStatus.getPeerNodeState().toString() });
            }
        }
    }

    /**
     * Simple instance validation
     *
     * @param haStatus
     * @param deploymentType
     * @throws DeploymentException on encountering error
     */

    public static void validateNodeStates(HAStatus haStatus, DeploymentType deploymentType) {
        List<MessageData> msgData = new ArrayList<>(1);
        // An exception thrown by the collecting overload propagates unchanged to this method's
        // caller.
        validateNodeStates(msgData, haStatus, deploymentType);

        if (!msgData.isEmpty()) {
            throw new DeploymentException(msgData.get(0).getMessageTemplate(), msgData.get(0).getExpressionVariables());
        }
    }

    /**
     * Method to validate the Deployment Regenerate checkbox
     *
     * @param currentStatus
     * @param prevStatus
     * @return a list of message data containing errors, if any
     */

    private static List<MessageData> validateDeploymentRegenFlag(DeploymentStatus currentStatus,
                                                                 DeploymentStatus prevStatus) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // The previous deployment is examined only when regeneration has been switched off since
        // then.
        if (isDeploymentFlagToggledOff(currentStatus, prevStatus)) {
            constraintViolations.addAll(validatePreviousDeployment(prevStatus));
        }
        return constraintViolations;
    }

    /**
     * Method to validate that the previous deployment with regeneration did not fail
     *
     * @param prevStatus
     * @return a list of message data containing errors, if any
     */

    private static List<MessageData> validatePreviousDeployment(DeploymentStatus prevStatus) {
        List<MessageData> violations = new ArrayList<>();

        DeploymentStatus.DeploymentState prevDeploymentState = prevStatus.getState();
        boolean isDeploymentWithRegen = isDeploymentWithRegeneration(prevStatus);
        // Violation arises only if the previous deployment both failed and ran the regeneration
        // task. A failed deployment without regeneration, or a successful one with it, does not
        // block.
        boolean isPrevDeploymentFailed = prevDeploymentState == DeploymentStatus.DeploymentState.DEPLOY_FAILED;

        if (isPrevDeploymentFailed && isDeploymentWithRegen) {
            violations.add(new MessageData("VAL.cannotDisableRegenAfterFailure", new String[0]));
        }
        return violations;
    }

    /**
     * Checks if checkbox was toggled off
     *
     * @param newSettings
     * @param oldSettings
     * @return true if the flag was set before and is not set now
     */

    private static boolean isDeploymentFlagToggledOff(DeploymentStatus newSettings, DeploymentStatus oldSettings) {
        // For example, a previous flag of true and a current flag of false yield true; both true,
        // both false, or previous false with current true yield false.
        return !newSettings.isForceRefreshDeploymentData() && Objects.nonNull(oldSettings)
                && oldSettings.isForceRefreshDeploymentData();
    }

    /**
     * Checks if the type deployment with regeneration was executed
     *
     * @param status
     * @return a boolean indicating regeneration/no regeneration
     */

    private static boolean isDeploymentWithRegeneration(DeploymentStatus status) {
        // Regeneration is detected when any status message has a task name equal to the simple
        // class name of RepopulateDeploymentConfigTask.
        return status.getDeploymentStatusMessages()
                .stream()
                .anyMatch(deploymentStatusMessage -> deploymentStatusMessage.getTaskName()
                        .equals(RepopulateDeploymentConfigTask.class.getSimpleName()));
    }

}

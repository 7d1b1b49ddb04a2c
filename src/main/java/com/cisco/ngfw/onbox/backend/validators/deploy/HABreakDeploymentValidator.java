/*
 * Decides whether an HA break deployment may run, based on the local and peer HA node states and
 * on whether interface presence has changed. validateDeployment loads the HA status and gathers
 * violations from both checks into one list. The static validateNodeStates methods let other code
 * reuse the state rule either as a collecting check or as one that throws on the first violation.
 * validateHABreakOptions separately requires an interface option in some states.
 */
package com.cisco.ngfw.onbox.backend.validators.deploy;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that validates the preconditions for invoking BreakDeployment.
 */

@Component("HABreakDeploymentValidator")
public class HABreakDeploymentValidator implements DeploymentValidator {
    private static Logger logger = LoggerFactory.getLogger(HABreakDeploymentValidator.class);
    /**
     * Lists the local node states in which a break is refused; validateNodeStates maps each of
     * them to a message template.
     */
    protected static Set<HANodeState> HA_STATES_NO_BREAK = new HashSet<>(4);

    static {
        HA_STATES_NO_BREAK.add(HANodeState.HA_STANDBY_NODE);
        HA_STATES_NO_BREAK.add(HANodeState.HA_NEGOTIATING_NODE);
        HA_STATES_NO_BREAK.add(HANodeState.HA_CONFIGURATION_SYNC);
        HA_STATES_NO_BREAK.add(HANodeState.SINGLE_NODE);
    }

    @Autowired
    protected HAStatusRepository haStatusRepository;

    @Autowired
    InterfacePresenceRepository interfacePresenceRepository;

    @Override
    public List<MessageData> validateDeployment(DeploymentWork work, RepositoryParam param) {

        List<MessageData> violations = new ArrayList<>(0);

        // The status is looked up under the fixed key "default" with the caller's repository
        // parameters.
        HAStatus haStatus = haStatusRepository.getEntity("default", param);
        validateNodeStates(violations, haStatus, work);

        DeploymentValidator.validateInterfacePresence(interfacePresenceRepository, violations);

        return violations;
    }

    public static void validateNodeStates(List<MessageData> violations, HAStatus haStatus, DeploymentWork work) {
        HANodeState currentHAState = haStatus.getNodeState();
        // At most one violation is added per call. It is either a refusal for the local state or,
        // when the local state is allowed, a refusal for a peer that is still syncing
        // configuration or negotiating.
        if (HA_STATES_NO_BREAK.contains(currentHAState)) {

            logger.error(String.format("device is in %s state, cannot execute HA break deployment", currentHAState.toString()));
            String msgTemplate = null;

            switch (currentHAState) {
                case SINGLE_NODE:
                    msgTemplate = "VAL.haBreakFromSingle";
                    break;

                case HA_STANDBY_NODE:
                    msgTemplate = "VAL.haBreakFromStandby";
                    break;

                case HA_CONFIGURATION_SYNC:
                    msgTemplate = "VAL.haBreakFromConfig";
                    break;

                // Among the members of HA_STATES_NO_BREAK as filled above, only
                // HA_NEGOTIATING_NODE reaches this branch.
                default:
                    msgTemplate = "VAL.haBreakFromNegotiation";
                    break;
            }

            // The deployment type's value is the only expression variable of the message.
            violations.add(new MessageData(msgTemplate, new String[] { work.getDeploymentType().getValue() }));

        } else if (HANodeState.HA_CONFIGURATION_SYNC.equals(haStatus.getPeerNodeState())
            || HANodeState.HA_NEGOTIATING_NODE.equals(haStatus.getPeerNodeState())) {
            logger.error("node is active but peer is configuring, cannot execute break");
            violations.add(new MessageData("VAL.haBreakFromConfig", new String[] { work.getDeploymentType().getValue() }));

        }
    }

    /**
     *
     * Simple instance validation
     *
     *
     * @param haStatus

     * @throws DeploymentException on encountering error
     */

    public static void validateNodeStates(HAStatus haStatus, DeploymentType deploymentType, boolean clearIntf) {
        List<MessageData> msgData = new ArrayList<>(1);
        DeploymentWork work = new DeploymentWork();
        // clearIntf is carried as the work's force-deployment flag, but the state check reads only
        // the deployment type.
        work.setForceDeployment(clearIntf);
        work.setDeploymentType(deploymentType);
        validateNodeStates(msgData, haStatus, work);

        if (!msgData.isEmpty()) {
            // Only the first violation becomes the exception, reusing its template and variables.
            throw new DeploymentException(msgData.get(0).getMessageTemplate(), msgData.get(0).getExpressionVariables());
        }
    }

    /**
     * Passes when an interface option is given, or when the local node is active and its peer is
     * not standby. For example, an active node with a standby peer and no option throws, while an
     * active node with a failed peer and no option passes.
     */
    public static void validateHABreakOptions(BreakHAStatus breakHAStatus, HAStatus haStatus) {
        if (breakHAStatus.getInterfaceOption() != null) {
            return;
        }
        if (haStatus.getNodeState() == HANodeState.HA_ACTIVE_NODE && haStatus.getPeerNodeState() != HANodeState.HA_STANDBY_NODE) {
            return;
        }
        throw new DeploymentException(new MessageData("VAL.haBreakInterfaceOptionCannotBeEmpty", new String[0]));
    }



}

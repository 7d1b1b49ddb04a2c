/*
 * Defines the pre-deployment check contract: each implementation returns the violations found for
 * a deployment work item instead of failing on the first one. Two static helpers share the
 * interface-presence check; one throws a DeploymentException and the other appends the same
 * message to a caller's list.
 */
package com.cisco.ngfw.onbox.backend.validators.deploy;

import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.List;

/**
 * A common interface that holds the validations needed before deployment.
 */

public interface DeploymentValidator {
    List<MessageData> validateDeployment(DeploymentWork work, RepositoryParam param);

    /**
     * This variant is for callers that abort at once instead of collecting violations.
     */
    public static void validateInterfacePresence(InterfacePresenceRepository interfacePresenceRepository) {
        if (interfacePresenceRepository.hasInterfacePresenceChanged()) {
            throw new DeploymentException("DEPLOY.requireInterfaceScan", new String[0]);
        }
    }

    public static void validateInterfacePresence(InterfacePresenceRepository interfacePresenceRepository,
            List<MessageData> violations) {
        if (interfacePresenceRepository.hasInterfacePresenceChanged()) {
            violations.add(new MessageData("DEPLOY.requireInterfaceScan", new String[0]));
        }
    }
}

package com.cisco.ngfw.onbox.deploy.validators;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.List;

/**
 * Validator to check various conditions prior to deployment.
 */

public interface OnDeploymentValidator {

    /**
     * Validates the various conditions for deployment.
     *
     * @return A list of MessageData which contains error messages when the validation fails.
     */
    List<MessageData> validate(DeploymentContext deploymentContext);
}

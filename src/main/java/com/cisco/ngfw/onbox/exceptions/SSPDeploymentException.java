/*
 * A DeploymentException raised for an SSP configuration failure, carrying a message key with
 * variables.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * Failure to generate the configuration of a chassis (SSP) deployment.
 */
public class SSPDeploymentException extends DeploymentException {

    public SSPDeploymentException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }
}

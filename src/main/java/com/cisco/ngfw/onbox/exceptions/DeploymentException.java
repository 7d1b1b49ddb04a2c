/*
 * Signals a failure while deploying configuration to the device; every constructor only forwards
 * its message key, MessageData or list of them, and any cause to ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * Class to throw an exception when there is an error deploying configuration to device.
 * 
 */
public class DeploymentException extends ApplicationException {

    public DeploymentException(final String messageKey, final String ... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    /**
     * Passing the cause keeps the lower-level exception attached for callers that inspect it.
     */
    public DeploymentException(final String messageKey, final Throwable cause,
                               final String ... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

    public DeploymentException(final MessageData msg) {
        super(msg);
    }

    public DeploymentException(final List<MessageData> mssgs) {
        super(mssgs);
    }

    public DeploymentException(final MessageData msg, final Throwable cause) {
        super(msg, cause);
    }
    
    public DeploymentException(final List<MessageData> mssgs, final Throwable cause) {
        super(mssgs, cause);
    }
}

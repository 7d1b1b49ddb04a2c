package com.cisco.ngfw.onbox.deployment;

/**
 * Contract for classes that take part in cleaning operation after successful deployment.
 *
 */
public interface AfterSuccessfulDeployCleaner {

    /**
     * Performs the specific cleaning operation after successful deployment.
     */
    void clean();
}

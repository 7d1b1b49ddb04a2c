/*
 * Declares five no-argument hooks for preparing, creating, removing and cleaning up tables around
 * a deployment and on discard.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

public interface DeploymentStateTableHandler {

    void initTablesForDeployment();

    void cleanUpTablesAfterDeployment();

    void createDeployingStateTables();

    void removeDeployingStateTables();

    void cleanUpTablesOnDiscard();

}

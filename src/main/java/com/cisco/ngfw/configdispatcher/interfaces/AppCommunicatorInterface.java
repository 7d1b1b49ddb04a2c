/*
 * Declares the application-side operations a communicator must provide: archiving and unarchiving
 * packages, preparing, applying, finalizing and rolling back app config, and handling failures.
 * Methods that return a LinuxSystemCommand.CommandResult hand the outcome back to the caller,
 * while the void ones return nothing.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.external.utils.LinuxSystemCommand.CommandResult;
import com.cisco.ngfw.messages.StartDeployment;

public interface AppCommunicatorInterface extends CommunicatorInterface {

    CommandResult clusterPkgArchive(String flags, String pkgFile);

    CommandResult clusterPkgUnArchive(String pkgFile);

    void signalAppConfig(String deploymentId);

    CommandResult rollbackAppConfig();

    CommandResult finalizeAppConfig();

    /**
     * prepareAppConfig and applyAppConfig each have two overloads, taking either a full
     * StartDeployment message or only a deployment id String.
     */
    void prepareAppConfig(StartDeployment startDeploymentMessage);

    void prepareAppConfig(String deploymentId);

    void applyAppConfig(StartDeployment startDeploymentMessage);

    void applyAppConfig(String deploymentId);

    void handleAppFailure(String trigger,String failureKey, String failureReason);

    String getDeploymentPrefix();

    String getLinaVisiblePath();

    CommandResult handleSlaveNodeAppDeployment();

    /**
     * Supplies the MessageRouter through a setter rather than a constructor parameter.
     */
    void setMsgRouter(MessageRouter msgRouter);

    String handleArchiveDeploymentDb();

}

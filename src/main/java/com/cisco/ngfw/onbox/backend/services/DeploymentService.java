/*
 * Declares the deployment operations a service must provide. These cover creating a future
 * deployment job, starting or scheduling a deployment with a typed status record, and scheduling a
 * deployment job. The interface also covers a full deployment for easy setup and a query for
 * whether that setup is running. Every method except isEasySetupOngoing declares
 * NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;

/**
 * The generic methods take a status record of type T and return one of the same DeploymentStatus
 * subtype; two of them also take its Class object.
 */
public interface DeploymentService {
    /**
     * Returns the DeploymentSchedule for a job identified by name and deployment type; caller
     * context arrives in serviceParam.
     */
    DeploymentSchedule createFutureDeploymentJob(String name, DeploymentType deploymentType,
                                                 ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends DeploymentStatus> T startDeployment(String statusName, DeploymentType deploymentType,
                                                   T statusDetail, Class<T> clazz,
                                                   ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends DeploymentStatus> T scheduleDeployment(String statusName, DeploymentType deploymentType,
                                                      T statusDetail, Class<T> statusDetailClass,
                                                      ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends DeploymentStatus> DeploymentSchedule scheduleDeploymentJob(
            String statusName, T statusDetail, DeploymentType deploymentType, boolean scheduleOnlyIfChangesExist,
            boolean propagateErrorIfWaitLimitExceeds, ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Takes no arguments, so an implementation must get any context it needs from its own state.
     */
    void startFullDeploymentForEasySetup() throws NGFWApplicationException;
    /**
     * Declares no checked exception, so callers can check it without a try block.
     */
    boolean isEasySetupOngoing();
}

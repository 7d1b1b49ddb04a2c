/*
 * Common contract for immediate and scheduled deployment jobs: name, deployment id, status UUID,
 * type, resume flag and a force flag, all readable through this one type.
 */
package com.cisco.ngfw.onbox.models;

public interface DeploymentJobExecution {
    boolean isResumeDeployment();

    void setResumeDeployment(boolean resumeDeployment);

    String getUuid();

    String getName();

    void setName(String name);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    String getDeploymentStatusUuid();

    void setDeploymentStatusUuid(String deploymentStatusUuid);

    DeploymentType getDeploymentType();

    void setDeploymentType(DeploymentType deploymentType);

    boolean getForceOperation();
}

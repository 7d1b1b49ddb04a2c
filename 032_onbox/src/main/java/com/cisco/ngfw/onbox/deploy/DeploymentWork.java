/*
 * Holds the parameters of one deployment request as a plain mutable bean: a status record id, a
 * schedule id, a numeric deployment id, a deployment type, and force and resume flags. Callers
 * fill it through setters after the no-argument constructor, and no setter checks or transforms
 * its input.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.models.DeploymentSchedule;

public class DeploymentWork
{
    private String deploymentStatusUuid;
    private long deploymentId;
    private boolean forceDeployment;
    /**
     * Stays null until setDeploymentType is called.
     */
    private DeploymentSchedule.DeploymentType deploymentType;
    private String deploymentScheduleUuid;
    private boolean resumeDeployment;

    public boolean isResumeDeployment()
    {
        return resumeDeployment;
    }

    public void setResumeDeployment(boolean resumeDeployment)
    {
        this.resumeDeployment = resumeDeployment;
    }

    /**
     * Leaves the strings and type null, the id 0 and both flags false, so a getter called before
     * its setter returns these defaults.
     */
    public DeploymentWork() {}

    public long getDeploymentId()
    {
        return deploymentId;
    }

    public void setDeploymentId(long deploymentId)
    {
        this.deploymentId = deploymentId;
    }

    public DeploymentSchedule.DeploymentType getDeploymentType()
    {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentSchedule.DeploymentType deploymentType)
    {
        this.deploymentType = deploymentType;
    }

    /**
     * The force flag's getter uses the get prefix while the resume flag's uses is.
     */
    public boolean getForceDeployment()
    {
        return forceDeployment;
    }

    public void setForceDeployment(boolean forceDeployment)
    {
        this.forceDeployment = forceDeployment;
    }

    public String getDeploymentStatusUuid()
    {
        return deploymentStatusUuid;
    }

    public void setDeploymentStatusUuid(String deploymentStatusUuid)
    {
        this.deploymentStatusUuid = deploymentStatusUuid;
    }

    public String getDeploymentScheduleUuid()
    {
        return deploymentScheduleUuid;
    }

    public void setDeploymentScheduleUuid(String deploymentScheduleUuid)
    {
        this.deploymentScheduleUuid = deploymentScheduleUuid;
    }

}

/*
 * Describes a deployment that runs on a cron schedule, holding the same name, id, status UUID,
 * type and resume flag as the immediate deployment job and recording history as
 * JobHistoryDeployment. Equality adds the status UUID to the superclass comparison, and
 * allowMultipleJobs returns true.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.converters.DeploymentTypeConverter;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.typeconversion.Convert;

public class DeploymentSchedule extends JobExecutionCron<JobHistoryDeployment> implements DeploymentJobExecution {

    /**
     * Capped at 128 characters; semicolons and line breaks fail the pattern.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String name;

    private Long deploymentId;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String deploymentStatusUuid;

    /**
     * Persisted through DeploymentTypeConverter instead of the default mapping.
     */
    @Convert(DeploymentTypeConverter.class)
    private DeploymentType deploymentType;

    /**
     * Primitive, so a fresh schedule is not a resume.
     */
    private boolean resumeDeployment; // to store resume flag

    public DeploymentSchedule() {
        super();
    }

    @Override
    public boolean isResumeDeployment() {
        return resumeDeployment;
    }

    @Override
    public void setResumeDeployment(boolean resumeDeployment) {
        this.resumeDeployment = resumeDeployment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public String getDeploymentStatusUuid() {
        return deploymentStatusUuid;
    }

    @Override
    public void setDeploymentStatusUuid(String deploymentStatusUuid) {
        this.deploymentStatusUuid = deploymentStatusUuid;
    }

    @Override
    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    @Override
    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getJobName() {
        return name;
    }

    @Override
    public String toString() {
        // With nothing set this prints "Deployment:deployment (null/null) " and then the
        // superclass text.
        String dn = (name == null) ? "deployment" : name;
        return "Deployment:" + dn + " (" + deploymentType + "/" + deploymentId + ") " + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Only another DeploymentSchedule can match; null fails this instanceof test before the
        // cast below.
        if (!(obj instanceof DeploymentSchedule))
            return false;
        if (obj == this)
            return true;

        if (!super.equals(obj))
            return false;

        DeploymentSchedule rhs = (DeploymentSchedule) obj;

        // A null-safe comparison: both UUIDs null is equal, exactly one null is not, otherwise
        // string equality decides.
        if (null != deploymentStatusUuid) {
            return deploymentStatusUuid.equals(rhs.getDeploymentStatusUuid());
        } else if (null != rhs.getDeploymentStatusUuid()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Kept in step with equals, so objects equal by superclass and UUID hash alike; a null
        // UUID contributes 0 after the superclass hash is multiplied by 19.
        result = 19 * result + (deploymentStatusUuid != null ? deploymentStatusUuid.hashCode() : 0);
        return result;
    }

    public Class<JobHistoryDeployment> getJobHistoryEntityClass() {
        return JobHistoryDeployment.class;
    }

    /**
     * Fixed true for every schedule; no field changes it.
     */
    public boolean allowMultipleJobs() {
        return true;
    }
}

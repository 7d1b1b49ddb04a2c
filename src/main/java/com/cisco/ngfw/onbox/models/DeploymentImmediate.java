/*
 * Describes a deployment run once, immediately, as a job execution whose history is kept as
 * JobHistoryDeployment records. It carries the deployment name, numeric id, status UUID, type and
 * a resume flag, exposed through the DeploymentJobExecution interface. Equality and hashing extend
 * the superclass versions with the status UUID.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.converters.DeploymentTypeConverter;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.typeconversion.Convert;

public class DeploymentImmediate extends JobExecutionImmediate<JobHistoryDeployment> implements DeploymentJobExecution {

    /**
     * At most 128 characters; the pattern rejects any semicolon, and because the dot does not
     * match line terminators it also rejects multi-line names.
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
     * Persisted through DeploymentTypeConverter when written to Neo4j.
     */
    @Convert(DeploymentTypeConverter.class)
    private DeploymentType deploymentType;

    /**
     * Primitive, so it defaults to false and can never be null.
     */
    private boolean resumeDeployment; // to store resume flag

    public DeploymentImmediate() {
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
        // The "deployment" fallback affects only this text; with nothing set the result starts
        // "Deployment:deployment (null/null) " followed by the superclass text.
        String dn = (name == null) ? "deployment" : name;
        return "Deployment:" + dn + " (" + deploymentType + "/" + deploymentId + ") " + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test runs first, so null and objects of unrelated classes return false
        // before the identity check.
        if (!(obj instanceof DeploymentImmediate))
            return false;
        if (obj == this)
            return true;

        if (!super.equals(obj))
            return false;

        DeploymentJobExecution rhs = (DeploymentJobExecution) obj;
        // Two null status UUIDs count as equal; otherwise the strings must match exactly.
        return (null != deploymentStatusUuid) ? deploymentStatusUuid.equals(rhs.getDeploymentStatusUuid()) :
                (null == rhs.getDeploymentStatusUuid());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the UUID the same way equals uses it: with a superclass hash of 7 and a UUID
        // hash of 3 the result is 19 * 7 + 3 = 136, and a null UUID adds 0.
        result = 19 * result + (deploymentStatusUuid != null ? deploymentStatusUuid.hashCode() : 0);
        return result;
    }

    public Class<JobHistoryDeployment> getJobHistoryEntityClass() {
        return JobHistoryDeployment.class;
    }
}

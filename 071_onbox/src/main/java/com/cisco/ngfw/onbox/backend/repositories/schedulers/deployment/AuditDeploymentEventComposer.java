/*
 * Builds audit records for finished deployments. Each method looks up the DeploymentStatus by its
 * UUID through the management entity repository. It copies the status's start and end times,
 * status messages and UUID into an AuditDeploymentData, then wraps that in an AuditDeploymentEvent
 * keyed by the deployment schedule UUID. The normal path also attaches the entity changes held by
 * the shared AuditEntityChangeDeploymentCache singleton, and takes the user, job name and source
 * address from the JobExecution. The recovery path fills those with fixed system values instead.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.audit.AuditDeploymentEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditDeploymentData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditDeploymentEventComposer {
    private static final Logger logger = LoggerFactory.getLogger(AuditDeploymentEventComposer.class);

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    /**
     * Maps successful to COMPLETED or FAILED. The job execution has to be non-null here because
     * its user and job name are read directly, even though getIpAddress itself accepts null.
     */
    public AuditDeploymentEvent composeDeploymentEvent(String deploymentStatusUuid, String deploymentScheduleUuid,
            boolean successful, JobExecution jobExecution) {
        DeploymentStatus status = getByStatus(deploymentStatusUuid);
        AuditEntityChangeDeploymentCache deploymentCache = AuditEntityChangeDeploymentCache.getInstance();
        AuditProcessStatus auditProcessStatus = successful ? AuditProcessStatus.COMPLETED : AuditProcessStatus.FAILED;
        AuditDeploymentData data = new AuditDeploymentData(status.getStartTime(), status.getEndTime(),
                auditProcessStatus, status.getStatusMessages(), status.getUuid());
        // A new DeploymentSchedule instance is created only to supply the entity class and kind
        // that the event records.
        DeploymentSchedule deploymentSchedule = new DeploymentSchedule();
        AuditDeploymentEvent deploymentEvent = new AuditDeploymentEvent(getIpAddress(jobExecution), jobExecution.getUser(),
                deploymentSchedule.getClass(), deploymentSchedule.getKind(), deploymentScheduleUuid, jobExecution.getJobName(), data);
        deploymentEvent.setEntityChanges(deploymentCache.getEntityChanges());
        return deploymentEvent;
    }

    /**
     * Always reports FAILED with the fixed SYSTEM address and system-user, names the event after
     * the status record, and attaches no cached entity changes.
     */
    public AuditDeploymentEvent composeDeploymentRecoveryEvent(String deploymentStatusUuid, String deploymentScheduleUuid) {
        logger.info("Composing deployment recovery event");
        DeploymentStatus status = getByStatus(deploymentStatusUuid);
        AuditDeploymentData data = new AuditDeploymentData(status.getStartTime(), status.getEndTime(),
                AuditProcessStatus.FAILED, status.getStatusMessages(), status.getUuid());
        DeploymentSchedule deploymentSchedule = new DeploymentSchedule();
        AuditDeploymentEvent deploymentEvent = new AuditDeploymentEvent("SYSTEM", "system-user", deploymentSchedule.getClass(),
                deploymentSchedule.getKind(), deploymentScheduleUuid, status.getName(), data);
        return deploymentEvent;
    }

    private DeploymentStatus getByStatus(String uuid) {
        RepositoryParam param = new RepositoryParam<>().userName("");
        return managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);
    }

    /**
     * Only immediate jobs carry a client address; a null job or any other schedule type yields
     * SYSTEM.
     */
    private static String getIpAddress(JobExecution jobExecution) {
        if (null != jobExecution && jobExecution.getScheduleType() == JobExecutionType.IMMEDIATE) {
            return ((JobExecutionImmediate) jobExecution).getIpAddress();
        }
        return "SYSTEM";
    }
}

/*
 * Builds audit events that record the outcome of a configuration deployment, using the stored
 * DeploymentStatus looked up by UUID for timing and messages. The normal path combines that status
 * with the caller's success flag, the job execution's user, address and job name, and the entity
 * changes held in the shared deployment cache. The recovery path uses the same status lookup but
 * fills actor and kind with fixed values and attaches no entity changes. Both public methods rely
 * on the private repository lookup and are independent of each other.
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

/**
 * Registered as a Spring bean so the repository below can be injected by field.
 */
@Component
public class AuditDeploymentEventComposer {

    private static final Logger logger = LoggerFactory.getLogger(AuditDeploymentEventComposer.class);

    @Autowired
    private ManagementEntityRepository managementEntityRepository;
            
    /**
     * The result combines three sources: the stored status for timing and messages, the flag for
     * the outcome, and the job execution for actor and job name.
     */
    public AuditDeploymentEvent composeDeploymentEvent(
            String deploymentStatusUuid,
            String deploymentScheduleUuid,
            String deploymentKind,
            boolean successful,
            JobExecution jobExecution) {

        // Throws NullPointerException if no DeploymentStatus exists for the UUID.
        DeploymentStatus status = getByStatus(deploymentStatusUuid);
        // Entity changes come from the shared process-wide cache, so they reflect whatever list
        // was stored there last.
        AuditEntityChangeDeploymentCache deploymentCache = AuditEntityChangeDeploymentCache.getInstance();
        // For example, successful=true gives COMPLETED and false gives FAILED; the status record
        // itself is not consulted for the outcome.
        AuditProcessStatus auditProcessStatus = successful ? AuditProcessStatus.COMPLETED : AuditProcessStatus.FAILED;
        AuditDeploymentData data = new AuditDeploymentData(status.getStartTime(),
                                                           status.getEndTime(),
                                                           auditProcessStatus,
                                                           status.getStatusMessages(),
                                                           status.getUuid());

        // Constructor order is address, user, kind, schedule UUID, job name, then the data built
        // above.
        AuditDeploymentEvent deploymentEvent = new AuditDeploymentEvent(getIpAddress(jobExecution),
                                                                        jobExecution.getUser(),
                                                                        deploymentKind,
                                                                        deploymentScheduleUuid,
                                                                        jobExecution.getJobName(),
                                                                        data);
        // Entity changes are set after construction; the recovery event below never receives them.
        deploymentEvent.setEntityChanges(deploymentCache.getEntityChanges());
        return deploymentEvent;
    }
    
    /**
     * Used for recovery with no job execution available, so the event is always FAILED and is
     * attributed to "SYSTEM"/"system-user".
     */
    public AuditDeploymentEvent composeDeploymentRecoveryEvent(String deploymentStatusUuid, String deploymentScheduleUuid) {
        logger.info("Composing deployment recovery event");
        // Uses the same repository lookup, so an unknown UUID fails here just as in the normal
        // path.
        DeploymentStatus status = getByStatus(deploymentStatusUuid);
        AuditDeploymentData data = new AuditDeploymentData(status.getStartTime(),
                                                           status.getEndTime(),
                                                           AuditProcessStatus.FAILED,
                                                           status.getStatusMessages(),
                                                           status.getUuid());
        
        // This instance is built only to read the default kind of a DeploymentSchedule.
        DeploymentSchedule deploymentSchedule = new DeploymentSchedule();
        // With no job execution, the job name comes from the status record's name instead.
        AuditDeploymentEvent deploymentEvent = new AuditDeploymentEvent("SYSTEM",
                                                                        "system-user",
                                                                        deploymentSchedule.getKind(),
                                                                        deploymentScheduleUuid,
                                                                        status.getName(),
                                                                        data);
        return deploymentEvent;
    }

    /**
     * Despite its name, this looks the status up by its UUID and returns the typed
     * DeploymentStatus.
     */
    private DeploymentStatus getByStatus(String uuid){
        // The lookup uses an empty user name on the parameter.
        RepositoryParam<?> param = new RepositoryParam<>().userName("");
        return managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);
    }
    
    /**
     * Static because it reads only the given execution and no instance state.
     */
    private static String getIpAddress(JobExecution jobExecution) {
        // Only IMMEDIATE executions carry a client address; a null execution or a scheduled one is
        // attributed to "SYSTEM".
        if (null == jobExecution || jobExecution.getScheduleType() != JobExecutionType.IMMEDIATE) {
            return "SYSTEM";
        }

        // The cast relies on an IMMEDIATE schedule type implying a JobExecutionImmediate instance;
        // any other class here would throw ClassCastException.
        return ((JobExecutionImmediate) jobExecution).getIpAddress();
    }

}

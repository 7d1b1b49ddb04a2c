/*
 * Static helpers that build audit events for job runs, from either a stored job history record or
 * a live job execution. Each compose method fills the event header (source address, user, kind,
 * UUID, job name) and delegates the payload to the matching asJobExecutionData overload.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.audit.AuditJobExecutionEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

public class JobExecutionAuditUtils {

    public static AuditJobExecutionEvent composeJobHistoryEvent(
            JobHistoryEntity jobHistoryEntity,
            AuditProcessStatus status,
            RepositoryParam<?> repositoryParam,
            ManagementEntityRepository managementEntityRepository) {
        // History records carry no caller address, so the event source is always the fixed value
        // SYSTEM.
        String ipAddress = "SYSTEM";
        return new AuditJobExecutionEvent(ipAddress,
                                          jobHistoryEntity.getUser(),
                                          jobHistoryEntity.getKind(),
                                          jobHistoryEntity.getUuid(),
                                          jobHistoryEntity.getJobName(),
                                          asJobExecutionData(jobHistoryEntity, status, repositoryParam, managementEntityRepository));
    }

    /**
     * Derives the schedule type from whether the history's schedule UUID still resolves to a
     * stored JobExecution: no match gives IMMEDIATE, any match gives CRON, whatever that
     * execution's own type is. The payload carries the history's own UUID.
     */
    public static AuditJobExecutionData asJobExecutionData(JobHistoryEntity job,
                                                           AuditProcessStatus status,
                                                           RepositoryParam<?> repositoryParam,
                                                           ManagementEntityRepository managementEntityRepository) {

        JobExecution relatedJobExecution = managementEntityRepository.getObjectByUuid(
                JobExecution.class, job.getScheduleUuid(), repositoryParam);
        JobExecutionType type;
        if (null == relatedJobExecution) {
            type = JobExecutionType.IMMEDIATE;
        } else {
            type = JobExecutionType.CRON;
        }
        return new AuditJobExecutionData(job.getVersion(), job.getUuid(), type, status);
    }

    /**
     * Source address is SYSTEM unless the execution is IMMEDIATE, in which case the caller's
     * address is read from the execution.
     */
    public static AuditJobExecutionEvent composeJobExecutionEvent(
            JobExecution jobExecution,
            AuditProcessStatus status) {

        String ipAddress = "SYSTEM";
        // Assumes every IMMEDIATE execution is a JobExecutionImmediate; any other class here makes
        // the cast throw ClassCastException.
        if (jobExecution.getScheduleType() == JobExecutionType.IMMEDIATE) {
            ipAddress = ((JobExecutionImmediate)jobExecution).getIpAddress();
        }

        return new AuditJobExecutionEvent(ipAddress,
                                          jobExecution.getUser(),
                                          jobExecution.getKind(),
                                          jobExecution.getUuid(),
                                          jobExecution.getJobName(),
                                          asJobExecutionData(jobExecution, status));
    }

    /**
     * The UUID recorded is the linked job history UUID, not the execution's own, and the type
     * comes straight from the execution rather than from a repository lookup.
     */
    public static AuditJobExecutionData asJobExecutionData(JobExecution job, AuditProcessStatus status) {
        return new AuditJobExecutionData(job.getVersion(), job.getJobHistoryUuid(), job.getScheduleType(), status);
    }

}

/*
 * Builds audit events and their payloads for job runs, starting from either a stored job history
 * entry or a live job execution. The history path always reports the ip address as "SYSTEM" and
 * works out the run type by looking up the entry's schedule id in the repository. The execution
 * path reads the type from the execution itself, and takes the ip address from immediate
 * executions. Both payloads carry the job history id, so events from the two paths can be matched
 * to the same run.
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
            final JobHistoryEntity jobHistoryEntity,
            final AuditProcessStatus status,
            final RepositoryParam<?> repositoryParam,
            final ManagementEntityRepository managementEntityRepository) {

        // Job history events are always attributed to the system
        String ipAddress = "SYSTEM";

        return new AuditJobExecutionEvent(
                ipAddress,
                jobHistoryEntity.getUser(),
                jobHistoryEntity.getClass(),
                jobHistoryEntity.getKind(),
                jobHistoryEntity.getUuid(),
                jobHistoryEntity.getJobName(),
                asJobExecutionData(jobHistoryEntity, status, repositoryParam, managementEntityRepository)
        );
    }

    /**
     * Each call makes one repository lookup through the caller's repositoryParam; the object it
     * finds is used only to choose the type, never copied into the payload.
     */
    public static AuditJobExecutionData asJobExecutionData(JobHistoryEntity job, AuditProcessStatus status, final RepositoryParam<?> repositoryParam, final ManagementEntityRepository managementEntityRepository) {

        // A history entry with a stored schedule is a scheduled run, otherwise an immediate one
        final JobExecution relatedJobExecution = managementEntityRepository.getObjectByUuid(JobExecution.class, job.getScheduleUuid(), repositoryParam);

        JobExecutionType type =
                        null ==  relatedJobExecution
                ? JobExecutionType.IMMEDIATE
                    : JobExecutionType.CRON;

        return new AuditJobExecutionData(
                job.getVersion(),
                job.getUuid(),      // the job history entry's own id
                type,
                status);
    }

    public static AuditJobExecutionEvent composeJobExecutionEvent(
            final JobExecution jobExecution, final AuditProcessStatus status) {

        // Immediate executions carry the requesting client's ip address
        String ipAddress;
        // The cast below assumes that every execution whose schedule type is IMMEDIATE is a
        // JobExecutionImmediate; any other class with that type would throw ClassCastException.
        if (jobExecution.getScheduleType() == JobExecutionType.IMMEDIATE) {
            ipAddress = ((JobExecutionImmediate) jobExecution).getIpAddress();
        } else {
            ipAddress = "SYSTEM";
        }

        return new AuditJobExecutionEvent(
                ipAddress,
                jobExecution.getUser(),
                jobExecution.getClass(),
                jobExecution.getKind(),
                jobExecution.getUuid(),
                jobExecution.getJobName(),
                asJobExecutionData(jobExecution, status));
    }

    /**
     * Unlike the history overload, this one needs no repository, because the execution already
     * knows its schedule type.
     */
    public static AuditJobExecutionData asJobExecutionData(JobExecution job, AuditProcessStatus status) {
        return new AuditJobExecutionData(
                job.getVersion(),
                job.getJobHistoryUuid(), // the job history id, not the job execution's own id
                job.getScheduleType(),
                status);
    }
}

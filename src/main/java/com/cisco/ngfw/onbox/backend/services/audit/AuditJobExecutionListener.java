/*
 * Writes an audit log record at each lifecycle point of a job execution: start, completion and
 * failure. Each callback builds the event from the job execution with the matching process status
 * and hands it to the audit service.
 */
package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.JobExecutionAuditUtils;
import com.cisco.ngfw.onbox.backend.services.JobExecutionListener;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An object responsible for listening on Job Execution events
 * and appending new records to Audit Log.
 */
@Component
public class AuditJobExecutionListener implements JobExecutionListener {

    /**
     * Single sink for every event this listener produces.
     */
    private final AuditService auditService;

    @Autowired
    public AuditJobExecutionListener(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Each callback logs at once. A job reported as started and then failed therefore yields two
     * records, STARTED and then FAILED.
     */
    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobStarted(T jobExecution, S jobHistory) {
        auditService.log(JobExecutionAuditUtils.composeJobExecutionEvent(jobExecution, AuditProcessStatus.STARTED));
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobCompleted(T jobExecution, S jobHistory) {
        // Records COMPLETED for the same job execution that was earlier logged as STARTED.
        auditService.log(JobExecutionAuditUtils.composeJobExecutionEvent(jobExecution, AuditProcessStatus.COMPLETED));
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobFailed(T jobExecution, S jobHistory) {
        // Records FAILED, which is the counterpart to COMPLETED for an unsuccessful run.
        auditService.log(JobExecutionAuditUtils.composeJobExecutionEvent(jobExecution, AuditProcessStatus.FAILED));
    }
}

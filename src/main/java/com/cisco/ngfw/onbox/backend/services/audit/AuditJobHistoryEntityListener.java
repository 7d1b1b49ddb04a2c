/*
 * Writes an audit log record when a job history entry reaches a final state. Only SUCCESS and
 * FAILED are logged, mapped to the COMPLETED and FAILED process statuses, and every other status
 * change is ignored. The event is built from the history entry with internal repository parameters
 * and the management entity repository.
 */
package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.JobExecutionAuditUtils;
import com.cisco.ngfw.onbox.backend.services.JobHistoryEntityListener;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An object responsible for listening on Job History Entity state change
 * and appending new records to Audit Log.
 */
@Component
public class AuditJobHistoryEntityListener implements JobHistoryEntityListener {

    private final AuditService auditService;
    /**
     * Passed to the event builder rather than used here directly.
     */
    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public AuditJobHistoryEntityListener(AuditService auditService,
                                         ManagementEntityRepository managementEntityRepository) {
        this.auditService = auditService;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> void onStateChange(S jobHistory) {
        // Non-final statuses fall through without a record, so a job passing through intermediate
        // states is audited only when it finishes.
        if (jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.FAILED
            || jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.SUCCESS) {
            // Example: SUCCESS maps to COMPLETED. The only other status that reaches this line is
            // FAILED, which maps to FAILED.
            AuditProcessStatus status = (jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.SUCCESS)
                ? AuditProcessStatus.COMPLETED
                : AuditProcessStatus.FAILED;
            // Uses internal repository parameters, because no request parameters are passed to
            // this callback.
            auditService.log(JobExecutionAuditUtils.composeJobHistoryEvent(jobHistory, status,
                RepositoryParam.internal(), managementEntityRepository));
        }
    }
}

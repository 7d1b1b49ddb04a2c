package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.CloudServiceEnablingJobScheduled;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import javax.validation.constraints.NotNull;

/**
 * Extends {@link CloudServiceServiceDelegate} that defines a new abstract
 * method that is invoked during case that a cloud enrollment is scheduled
 */
public abstract class OnEnrollmentServiceServiceDelegate<T extends CloudService> extends CloudServiceServiceDelegate<T> {

    private final JobExecutionService jobExecutionService;
    private final JobHistoryEntityRepository jobHistoryEntityRepository;

    OnEnrollmentServiceServiceDelegate(SseConnector sseConnector,
                                       ManagementEntityRepository managementEntityRepository,
                                       JobExecutionService jobExecutionService,
                                       JobHistoryEntityRepository jobHistoryEntityRepository) {
        super(sseConnector, managementEntityRepository);
        this.jobExecutionService = jobExecutionService;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    public T update(@NotNull Class<T> entityClass, @NotNull T cloudService,
                    @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        // While enrollment is pending, an enabling request never reaches the base update.
        // Disabling still goes through the base update.
        if (cloudService.getEnableService() && isCloudEnrollmentJobScheduled()) {
            scheduleServiceEnablingJob(jobExecutionService, serviceParam);
            // The job is created first, then this exception is always thrown. Callers receive an
            // exception even though the request was queued, and nothing is persisted now.
            throw CloudServiceEnablingJobScheduled.forService(cloudService);
        }
        // When no enrollment job is pending, the base update runs as usual. That covers the
        // toggle, the context refresh and the revert on failure.
        return super.update(entityClass, cloudService, serviceParam, entityService);
    }

    private boolean isCloudEnrollmentJobScheduled() {
        return DeviceEnrollmentState.isEnrollmentScheduled(jobHistoryEntityRepository);
    }

    /**
     * Create a JobExecution instance and call {@link JobExecutionService#create(Class, JobExecution, ServiceParam)}
     * method, so this service can handle it's own logic during this case and create the needed job
     *
     * @param jobExecutionService the service to delegate for job execution creation
     * @param param               the param to create a job execution instance
     * @throws NGFWApplicationException in case of failure to create a job execution
     */
    abstract void scheduleServiceEnablingJob(JobExecutionService jobExecutionService, ServiceParam param)
            throws NGFWApplicationException;
}

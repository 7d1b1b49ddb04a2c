/*
 * Handles SuccessNetwork objects by keeping a telemetry task in line with the service's enabled
 * flag around each change. Before create it acts on the incoming object, and before update on the
 * updated object. On revert after a failed update, it acts on the stored object, which restores
 * the task to the pre-update state. If the service is enabled while a cloud enrollment job is
 * still pending, a SuccessNetworkEnablingImmediate job is queued instead.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetworkEnablingImmediate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SuccessNetworkServiceDelegate extends OnEnrollmentServiceServiceDelegate<SuccessNetwork> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Owns adding and deleting the telemetry task that follows the service's enabled state.
     */
    private final TelemetryScheduleJobHandler telemetryScheduleJobHandler;

    @Autowired
    public SuccessNetworkServiceDelegate(SseConnector sseConnector,
                                         TelemetryScheduleJobHandler telemetryScheduleJobHandler,
                                         ManagementEntityRepository managementEntityRepository,
                                         JobHistoryEntityRepository jobHistoryEntityRepository,
                                         JobExecutionService jobExecutionService) {
        super(sseConnector, managementEntityRepository, jobExecutionService, jobHistoryEntityRepository);
        this.telemetryScheduleJobHandler = telemetryScheduleJobHandler;
    }

    /**
     * Telemetry is adjusted before the SSE toggle, so a later failure in create leaves the task
     * already changed.
     */
    @Override
    void beforeServiceCreate(SuccessNetwork cloudServiceToCreate) {
        toggleTelemetryJob(cloudServiceToCreate);
    }

    @Override
    void beforeServiceUpdate(SuccessNetwork storedCloudService, SuccessNetwork updatedCloudService) {
        // Only the updated object matters here; the task is set again even when the enabled flag
        // did not change.
        toggleTelemetryJob(updatedCloudService);
    }

    @Override
    void beforeServiceRevert(SuccessNetwork storedCloudService) {
        // Called from the parent's failure path with the previously stored object. For example,
        // enabling fails, the stored object is disabled, and the task is deleted again.
        toggleTelemetryJob(storedCloudService);
    }

    /**
     * Logs and queues the immediate enabling job; the parent then throws, so the update itself is
     * not applied.
     */
    @Override
    void scheduleServiceEnablingJob(JobExecutionService jobExecutionService, ServiceParam param)
            throws NGFWApplicationException {
        SuccessNetworkEnablingImmediate jobExecution = new SuccessNetworkEnablingImmediate();
        LOGGER.info("Cloud Enrollment job is in progress, so creating a '{}' job", jobExecution.getClass().getSimpleName());
        jobExecutionService.create(SuccessNetworkEnablingImmediate.class, jobExecution, param);
    }

    /**
     * Every call either adds or deletes the task; there is no third state.
     */
    private void toggleTelemetryJob(SuccessNetwork cloudService) {
        if (cloudService.getEnableService()) {
            telemetryScheduleJobHandler.addTelemetryTask();
        } else {
            telemetryScheduleJobHandler.deleteTelemetryTask();
        }
    }
}

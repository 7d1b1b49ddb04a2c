/*
 * Handles DefenseOrchestrator objects on top of the shared cloud-service create and update flow.
 * All three pre-action hooks do nothing, so create, update and revert rely only on the base class
 * toggling the service through the SSE connector. When an update enables the service while a cloud
 * enrollment job is queued or in progress, the inherited update calls scheduleServiceEnablingJob
 * instead. That queues a DefenseOrchestratorEnablingImmediate job and then throws, so the change
 * is applied later by that job.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestratorEnablingImmediate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * TARGET_CLASS makes Spring inject a class-based proxy, so callers get a subclass of this type
 * rather than an interface proxy.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DefenseOrchestratorServiceDelegate extends OnEnrollmentServiceServiceDelegate<DefenseOrchestrator> {

    /**
     * Takes no state of its own; all collaborators are handed to the enrollment-aware parent.
     */
    @Autowired
    public DefenseOrchestratorServiceDelegate(SseConnector sseConnector,
                                              ManagementEntityRepository managementEntityRepository,
                                              JobExecutionService jobExecutionService,
                                              JobHistoryEntityRepository jobHistoryEntityRepository) {
        super(sseConnector, managementEntityRepository, jobExecutionService, jobHistoryEntityRepository);
    }

    @Override
    void beforeServiceCreate(DefenseOrchestrator cloudServiceToCreate) {
        // Nothing has to be done before creation
    }

    @Override
    void beforeServiceUpdate(DefenseOrchestrator storedCloudService, DefenseOrchestrator updatedCloudService) {
        // Nothing has to be done before update
    }

    @Override
    void beforeServiceRevert(DefenseOrchestrator storedCloudService) {
        // Nothing has to be done before revert
    }

    /**
     * Reached only from the parent's update, when the incoming object is enabled and enrollment is
     * not yet completed.
     */
    @Override
    void scheduleServiceEnablingJob(JobExecutionService jobExecutionService, ServiceParam param)
            throws NGFWApplicationException {
        // The job object is created empty; the only context it receives is the ServiceParam passed
        // to create.
        DefenseOrchestratorEnablingImmediate jobExecution = new DefenseOrchestratorEnablingImmediate();
        jobExecutionService.create(DefenseOrchestratorEnablingImmediate.class, jobExecution,  param);
    }
}

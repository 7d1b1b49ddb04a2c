/*
 * Binds the generic on-enrollment enabling job to the DefenseOrchestrator service type. It
 * supplies the display name that fills every history message and the class used to load, enable
 * and save the stored service entity.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestratorEnablingImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestratorEnablingJobHistory;

import org.springframework.stereotype.Component;

@Component
public class DefenseOrchestratorEnablingJob extends OnEnrollmentCloudServiceEnablingJob<DefenseOrchestrator,
        DefenseOrchestratorEnablingImmediate, DefenseOrchestratorEnablingJobHistory> {

    private static final String DEFENCE_ORCHESTRATOR_NAME = "Cisco Defense Orchestrator";

    @Override
    String getCloudServiceName() {
        return DEFENCE_ORCHESTRATOR_NAME;
    }

    @Override
    Class<DefenseOrchestrator> getCloudServiceClass() {
        return DefenseOrchestrator.class;
    }
}

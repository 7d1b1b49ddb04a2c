/*
 * Validates Defense Orchestrator settings using only the inherited cloud service rules: the check
 * that enabling needs a cloud connection, the create and delete restrictions, and state-only
 * checks on updates while an enrollment job is scheduled.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link DefenseOrchestrator}
 *
 * No additional DO-specific restriction besides the generic CloudService validation rules
 */
@Component
public class DefenseOrchestratorValidator extends OnEnrollmentServiceValidator<DefenseOrchestrator> {

    @Autowired
    public DefenseOrchestratorValidator(CloudEnrollmentService enrollmentService,
                                        JobHistoryEntityRepository jobHistoryEntityRepository) {
        super(enrollmentService, jobHistoryEntityRepository);
    }

    @Override
    protected List<MessageData> validateState(DefenseOrchestrator entity) {
        // With no extra state rules, an update made while an enrollment job is scheduled passes
        // with no errors.
        return Collections.emptyList();
    }
}

/*
 * Validates Success Network settings with the inherited cloud service rules only; it adds no
 * checks of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link SuccessNetwork}
 */
@Component
public class SuccessNetworkValidator extends OnEnrollmentServiceValidator<SuccessNetwork> {

    @Autowired
    public SuccessNetworkValidator(CloudEnrollmentService enrollmentService,
            JobHistoryEntityRepository jobHistoryEntityRepository) {
        super(enrollmentService, jobHistoryEntityRepository);
    }

    @Override
    protected List<MessageData> validateState(SuccessNetwork entity) {
        // An empty state result means an update made while an enrollment job is scheduled is
        // accepted with no errors.
        return Collections.emptyList();
    }
}

package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.DeviceEnrollmentState;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.List;

/**
 * Cloud service validator that skips the generic update checks and validates only the service state
 * while an enrollment job is scheduled in the job history table.
 *
 * @param <T> cloud service subclass that is processed by a current validator
 */
public abstract class OnEnrollmentServiceValidator<T extends CloudService> extends CloudServiceValidator<T>{

    private final JobHistoryEntityRepository jobHistoryEntityRepository;

    OnEnrollmentServiceValidator(CloudEnrollmentService enrollmentService, JobHistoryEntityRepository jobHistoryEntityRepository) {
        super(enrollmentService);
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType actionType, T newObject, ManagementEntityValidationContext context) {
        // While an enrollment job is scheduled, only the state check runs; the
        // enabled-only-if-enrolled check and the upgrade-import skip are bypassed.
        return isCloudServicesJobScheduled() ? validateState(newObject) : super.validateUpdate(actionType, newObject, context);
    }

    private boolean isCloudServicesJobScheduled() {
        return DeviceEnrollmentState.isEnrollmentScheduled(jobHistoryEntityRepository);
    }
}

/*
 * Checks requests for the one-shot cloud unenrollment job. Creating the job is allowed only when
 * the device is enrolled and no unenrollment job is already scheduled in job history. Both checks
 * run and their errors are collected together, so one request can get two errors. Editing or
 * deleting the job is always refused with one invalid-action error.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.DeviceEnrollmentState;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for Cloud Unenrollment job object.
 */
@Component
public class CloudUnenrollmentImmediateValidator
        extends JobExecutionImmediateValidator<CloudUnenrollmentImmediate> {

    /**
     * Answers whether the device is enrolled at all.
     */
    private final CloudEnrollmentService enrollmentService;
    /**
     * Read through DeviceEnrollmentState to find an unenrollment job that is already scheduled.
     */
    private final JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    public CloudUnenrollmentImmediateValidator(
            CloudEnrollmentService enrollmentService,
            JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.enrollmentService = enrollmentService;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    /**
     * Perform validation of cloud unenrollment creation
     *
     * @param actionType action type
     * @param job cloud unenrollment job
     * @param context current context
     * @return validation errors
     */
    @Override
    protected List<MessageData> validateCreate(ActionType actionType,
            CloudUnenrollmentImmediate job, ManagementEntityValidationContext context) {
        // Both checks always run: an unenrolled device with a scheduled unenrollment gets the
        // not-enrolled error first, then the already-in-progress error.
        List<MessageData> messages = Lists.newArrayList();
        messages.addAll(validateDeviceEnrolled());
        messages.addAll(validateUnenrollNotInProgress());
        return messages;
    }

    /**
     * Perform validation for edit job
     *
     * @param actionType action type
     * @param newObject job entity
     * @param context current context
     * @return validation errors
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType actionType,
            CloudUnenrollmentImmediate newObject, ManagementEntityValidationContext context) {
        // Any edit is rejected whatever the object contains; the list is mutable and sized for the
        // single error.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", newObject, new String[]{ActionType.EDIT.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    /**
     * Perform validation of delete action
     *
     * @param actionType action type
     * @param newObject job entity
     * @param context current context
     * @return validation errors
     */
    @Override
    protected List<MessageData> validateDelete(ActionType actionType,
            CloudUnenrollmentImmediate newObject, ManagementEntityValidationContext context) {
        // Delete mirrors edit but names DEL in the error argument.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", newObject, new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    private List<MessageData> validateDeviceEnrolled() {
        // Returns an immutable one-element list when the device is not enrolled, else an empty
        // list; the message takes no arguments.
        return !enrollmentService.isEnrolled() ?
                ImmutableList.of(new MessageData("VAL.deviceNotEnrolled", new String[0])) : Collections.emptyList();
    }

    private List<MessageData> validateUnenrollNotInProgress() {
        // Same shape as the enrolled check: one argument-free error if a scheduled unenrollment
        // job is found.
        return DeviceEnrollmentState.isUnenrollmentJobScheduled(jobHistoryEntityRepository) ?
                ImmutableList.of(new MessageData("VAL.deviceUnenrollAlreadyInProgress", new String[0])) : Collections.emptyList();
    }
}

/*
 * Checks cloud enrollment entities: creation is refused when an enrollment already exists, while
 * update and delete pass with an empty message list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Validator for cloud enrollment entities.
 *
 */
@Component
public class CloudEnrollmentValidator extends ManagementEntityValidator<CloudEnrollment> {
    @Override
    protected List<MessageData> validateCreate(ActionType action, CloudEnrollment entity, ManagementEntityValidationContext context) {
        List<MessageData> messageDataList = Lists.newArrayList();
        messageDataList.addAll(validateHasNoEnrollment(context));
        return messageDataList;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CloudEnrollment entity, ManagementEntityValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, CloudEnrollment entity, ManagementEntityValidationContext context) {
        return Collections.emptyList();
    }

    /**
     * Asks the validation context for CloudEnrollment entities, passing the requesting user's name
     * as parameter. Any one found, whatever its content, yields the already-enrolled message; none
     * found yields an empty list.
     */
    private List<MessageData> validateHasNoEnrollment(final ManagementEntityValidationContext context) {
        Collection<CloudEnrollment> enrollments = context.getAll(CloudEnrollment.class, new ContextParam().userName(context.getParam().getUserName())
        );

        Optional<CloudEnrollment> enrollment = enrollments.stream().findAny();
        return enrollment.isPresent() ? Collections.singletonList(new MessageData("VAL.deviceAlreadyEnrolled")) : Collections.emptyList();
    }
}

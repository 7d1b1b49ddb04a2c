/*
 * Validates ScheduleStoredFileSHAList entities by delegating create, update and delete straight to
 * JobExecutionImmediateValidator, adding no checks of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.filepolicy.ScheduleStoredFileSHAList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScheduleStoredFileSHAListValidator extends JobExecutionImmediateValidator<ScheduleStoredFileSHAList> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, ScheduleStoredFileSHAList entity, ManagementEntityValidationContext context) {
        // The inherited list is returned unchanged, so create behaves exactly like the parent's
        // validation.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ScheduleStoredFileSHAList entity, ManagementEntityValidationContext context) {
        return super.validateUpdate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, ScheduleStoredFileSHAList entity, ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }

}

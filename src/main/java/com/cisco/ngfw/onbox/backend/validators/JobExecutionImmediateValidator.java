/*
 * Validates job executions that must run immediately. On create, a missing schedule type is filled
 * in as IMMEDIATE. Create and update both take the base validator's violation list and append a
 * scheduleInvalidType message, keyed by the entity's simple class name, when the type is anything
 * else.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JobExecutionImmediateValidator<T extends JobExecutionImmediate> extends JobExecutionValidator<T> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        // Default. It has to be immediate.
        if (null == entity.getScheduleType()) {
            // The default is written onto the entity itself before the base check, so a create
            // with no type passes and is stored as IMMEDIATE.
            entity.setScheduleType(JobExecutionType.IMMEDIATE);
        }
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        if (JobExecutionType.IMMEDIATE != entity.getScheduleType()) {
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", entity.getClass().getSimpleName()));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context) {

        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        // Update sets no default, so a null schedule type fails this check.
        if (JobExecutionType.IMMEDIATE != entity.getScheduleType()) {
            constraintViolations.add(new MessageData("VAL.scheduleInvalidType", entity.getClass().getSimpleName()));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }
}

package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ScheduleTroubleshoot;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Create, update and delete checks are the same as the immediate-job base validator; this type
 * adds no rules of its own.
 */
@Component
public class ScheduleTroubleshootValidator extends JobExecutionImmediateValidator<ScheduleTroubleshoot> {

    /**
     * Function to validate the creation of a {@link ScheduleTroubleshoot} entity and check for constraint violations
     * @param action - The type of action
     * @param entity - The {@link ScheduleTroubleshoot} object to be checked
     * @param context - the ManagementEntityValidationContext object
     * @return A list of {@link MessageData} constraint violations for the provided {@link ScheduleTroubleshoot} object
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, ScheduleTroubleshoot entity,
                           ManagementEntityValidationContext context) {
        // All checks are inherited from the base class, with nothing added for troubleshoot jobs.
        return super.validateCreate(action, entity, context);
    }

    /**
     * Function to validate the update of a {@link ScheduleTroubleshoot} entity and check for constraint violations
     * @param action - The type of action
     * @param entity - The {@link ScheduleTroubleshoot} object to be checked
     * @param context - the ManagementEntityValidationContext
     * @return A list of {@link MessageData} constraint violations for the provided {@link ScheduleTroubleshoot} object
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, ScheduleTroubleshoot entity,
                                               ManagementEntityValidationContext context) {
        // Updates use the base rules unchanged.
        return super.validateUpdate(action, entity, context);
    }

    /**
     * Function to validate the deletion of a {@link ScheduleTroubleshoot} entity and check for constraint violations
     * @param action - The type of action
     * @param entity - The {@link ScheduleTroubleshoot} object to be checked
     * @param context - the ManagementEntityValidationContext object
     * @return a list of {@link MessageData} constraint violations for the provided {@link ScheduleTroubleshoot} object
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, ScheduleTroubleshoot entity,
                                               ManagementEntityValidationContext context) {
        // Deletes use the base rules unchanged.
        return super.validateDelete(action, entity, context);
    }

}

/*
 * Registers the Spring validator for DirectoryUserImportImmediate. Each override of create, update
 * and delete passes its arguments to JobExecutionImmediateValidator and returns that result
 * unchanged, so the parent class alone decides validity.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DirectoryUserImportImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DirectoryUserImportImmediateValidator extends JobExecutionImmediateValidator<DirectoryUserImportImmediate> {
    /**
     * Adds no check of its own and returns exactly what the parent returns.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, DirectoryUserImportImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateCreate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DirectoryUserImportImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateUpdate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, DirectoryUserImportImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }
}

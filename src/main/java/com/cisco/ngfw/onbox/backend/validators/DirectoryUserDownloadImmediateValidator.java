/*
 * Registers the Spring validator for DirectoryUserDownloadImmediate. Each override of create,
 * update and delete returns the JobExecutionImmediateValidator result unchanged, so this type
 * follows the parent's rules with a ManagementEntityValidationContext.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DirectoryUserDownloadImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DirectoryUserDownloadImmediateValidator extends JobExecutionImmediateValidator<DirectoryUserDownloadImmediate> {

    /**
     * Adds no check of its own and returns exactly what the parent returns.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, DirectoryUserDownloadImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateCreate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DirectoryUserDownloadImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateUpdate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, DirectoryUserDownloadImmediate entity,
            ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }
}

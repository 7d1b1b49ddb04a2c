/*
 * Validates creation of an immediate interface-migration job. The inherited job-execution checks
 * run first, and the migration-specific checks from the injected utility are added after them, so
 * the caller gets both sets of messages in one list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.utils.InterfaceMigrationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.InterfaceMigrationImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfaceMigrationImmediateValidator extends JobExecutionImmediateValidator<InterfaceMigrationImmediate> {

    @Autowired
    InterfaceMigrationUtils interfaceMigrationUtils;

    @Override
    protected  List<MessageData> validateCreate(final ActionType action, final InterfaceMigrationImmediate entity,
                                                final ManagementEntityValidationContext context) {
        // The list returned by the parent must be mutable, because the migration messages are
        // appended to it in place.
        final List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        constraintViolations.addAll(interfaceMigrationUtils.validate(entity, context.getParam()));
        return constraintViolations;
    }
}

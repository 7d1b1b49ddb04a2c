/*
 * Base validator for job executions that reports no violations for create, update or delete.
 * Subclasses call these methods first and append their own messages to the returned list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JobExecutionValidator<T extends JobExecution> extends ManagementEntityValidator<T> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        // Each call returns a new mutable list because subclasses add to it. The capacity of one
        // only sizes the first allocation.
        return new ArrayList<>(1);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        return new ArrayList<>(1);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context)
    {
        return new ArrayList<>(1);
    }
}

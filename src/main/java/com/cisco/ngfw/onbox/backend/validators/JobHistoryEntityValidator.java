/*
 * Base validator for job history entities: clients may never create or edit them, and may delete
 * one only when it is neither queued nor running. Each method returns a list, which is empty when
 * nothing is wrong. @Primary makes this the preferred bean when several validators of its type
 * match an injection point.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component("JobHistoryEntityValidator")
public class JobHistoryEntityValidator<T extends JobHistoryEntity> extends ManagementEntityValidator<T> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context) {
        // Every create is refused, whatever the entity holds.
        return methodNotAllowed(ActionType.CREATE, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context) {
        return methodNotAllowed(ActionType.EDIT, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        // Example: a QUEUED or IN_PROGRESS job gives taskRunning. Any other status, including
        // null, passes with an empty list.
        if (entity.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS || entity.getStatus() == JobHistoryEntity.JobHistoryStatus.QUEUED) {
            MessageData messageData = new MessageData("VAL.taskRunning");
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

    private List<MessageData> methodNotAllowed(ActionType actionType, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        new RepositoryParam().userName(context.getParam().getUserName());
        // The single message argument is the action's toString, so one key serves both create and
        // edit.
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{actionType.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }
}

/*
 * Abstract base that routes validation of composite entities by action type. CREATE, EDIT and DEL
 * go to the matching validateCreate, validateUpdate or validateDelete hook, together with the
 * composite context. Any other action returns an empty list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public abstract class CompositeEntityValidator<T extends CompositeEntity> extends EntityValidator<T, CompositeEntityValidationContext> {

    /**
     * One-argument overload that returns null. validateEntity calls the three-argument
     * validateDelete instead.
     */
    protected List<MessageData> validateDelete(T entity) {
        return null;
    }

    @Override
    protected List<MessageData> validateEntity(ActionType action, T entity, CompositeEntityValidationContext context) {
        // This empty list is returned as is for unhandled actions. A hook's result, including
        // null, replaces it unchanged.
        List<MessageData> constraintViolations = new ArrayList<>();
        switch (action) {
        case CREATE:
            constraintViolations = validateCreate(action, entity, context);
            break;
        case EDIT:
            constraintViolations = validateUpdate(action, entity, context);
            break;
        case DEL:
            constraintViolations = validateDelete(action, entity, context);
            break;
        default:
            break;
        }
        return constraintViolations;
    }
}

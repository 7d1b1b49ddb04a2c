/*
 * Dispatches composite-entity validation by action: validateEntity sends CREATE, EDIT and DEL to
 * the matching three-argument hooks and returns their violation list as given.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeEntityValidator<T extends CompositeEntity>
        extends EntityValidator<T, CompositeEntityValidationContext> {

    protected List<MessageData> validateDelete(T entity) {
        return null;
    }
    
     @Override
     protected List<MessageData> validateEntity(ActionType action, T entity, CompositeEntityValidationContext context) {
        // Starts empty, so any other action returns an empty list; the three hooks replace it with
        // whatever they return, null included.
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

package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/*
    Base class for entity validators; validateEntity dispatches to the
    action-specific validations (create, update, import, delete).
    Import defaults to the update validation.
 */
public abstract class EntityValidator<T extends Entity, S extends BaseValidationContext> {

    /**
     * Subclasses supply the create validation. validateEntity calls it for CREATE and
     * CREATE_CONTAINED.
     */
    @Transactional(readOnly = true)
    abstract protected List<MessageData> validateCreate(ActionType action, T entity, S context);

    @Transactional(readOnly = true)
    abstract protected List<MessageData> validateUpdate(ActionType action, T entity, S context);

    /**
     * Import runs the update validation unless a subclass overrides this.
     */
    @Transactional(readOnly = true)
    protected List<MessageData> validateImport(ActionType action, T entity, S context) {
        return validateUpdate(action, entity, context);
    }

    /**
     * @param action
     * @param entity
     * @param context
     * @return
     */
    protected abstract List<MessageData> validateDelete(ActionType action, T entity, S context);

    /*
     validateEntity() checks the action and runs the matching validations
     */

    protected abstract List<MessageData> validateEntity(ActionType action, T entity, S context);
}

package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.List;

/**
 * Validates one nested part of an entity, reached through the entity's tracer. The entity's own
 * validator calls each nested validator in turn with the same list, so their violations are
 * reported together.
 *
 * @param <T> type of the entity whose tracer is handed in
 */
public abstract class NestedEntityValidator<T> implements TraceableValidator {

    /**
     * Appends the violations found in the nested part of the traced entity to the given list.
     */
    public abstract void validate(List<MessageData> violations, Tracer<T> tracer, ValidationContext context);
}

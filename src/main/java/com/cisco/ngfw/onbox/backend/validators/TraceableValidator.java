/*
 * Default helpers for validators that report violations with a location: a preset context
 * parameter, null-safe collection handling, and appending a message located by a tracer.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

public interface TraceableValidator {

    /**
     * Builds a fresh ContextParam on each call, with deletes not ignored and the ShowDHCPIP token
     * signalled.
     */
    default ContextParam getContextParam() {
        ContextParam contextParam = new ContextParam();
        contextParam.setIgnoreDelete(false);
        contextParam.signalToken("ShowDHCPIP");
        return contextParam;
    }

    /**
     * Lets callers iterate a possibly null collection without a null check.
     */
    default <U> Collection<U> optional(final Collection<U> collection) {
        return collection == null ? Collections.emptyList() : collection;
    }

    default void addViolation(@NotNull List<MessageData> violations, @NotNull String messageTemplate, @NotNull Tracer<?> locationTracer,
            String... expressionVariables) {
        MessageData violation = new MessageData(messageTemplate, expressionVariables);
        violation.setLocation(locationTracer.toString());
        violations.add(violation);
    }

}

package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Helpers that let validators tolerate null rule results and attach a traced location to each
 * violation.
 */
public interface TraceableValidator {

    /**
     * Returns an empty list if the passed collection is null, else returns the same collection.
     * Helps in iterating results returned by rule methods without null checks.
     *
     * @param collection the collection to check; may be null.
     * @return empty collection (but not null) if the passed in collection was null.
     */
    default <U> Collection<U> optional(Collection<U> collection) {
        // Returns the argument itself rather than a copy when it is not null.
        return collection == null ? Collections.emptyList(): collection;
    }

    /**
     * Adds violation to the passed in list of MessageData. The violation location is traced using the tracer.
     * The locationTracer should be created using {@link Tracer#of} so as to allow for a nested location trace.
     *
     * @param violations - list of MessageData to append the new violation to.
     * @param messageTemplate - error code
     * @param locationTracer to generate a nested location attribute for this violation. Cannot be null.
     * @param expressionVariables - values for the expression in the message identified by messageTemplate.
     */
    default void addViolation(@NotNull List<MessageData> violations, @NotNull String messageTemplate,
                                     @NotNull Tracer<?> locationTracer, String... expressionVariables) {
        MessageData violation = new MessageData(messageTemplate, expressionVariables);
        // The location comes from the tracer's toString, which carries the nested path of the
        // traced property.
        violation.setLocation(locationTracer.toString());
        violations.add(violation);
    }
}

/*
 * Checks the state of a cloud events setting: at most one connection event type may be selected,
 * and the service cannot be enabled with no event types. validateState runs both checks and joins
 * their results. Since one fails only with two or more types and the other only with none, at most
 * one message comes back. The enrollment service is only handed to the CloudServiceValidator
 * superclass.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A validator for {@link CloudEvents} instances.
 *
 */
@Component
public class CloudEventsValidator extends CloudServiceValidator<CloudEvents> {

    private static final String EVENT_TYPES_FIELD_NAME = "eventTypes";
    /**
     * Counts above this value fail, so two connection event types are already too many.
     */
    private static final int MAX_NUMBER_OF_CONNECTION_EVENTS = 1;

    @Autowired
    public CloudEventsValidator(CloudEnrollmentService enrollmentService) {
        super(enrollmentService);
    }

    @Override
    protected List<MessageData> validateState(final CloudEvents entity) {
        final List<MessageData> messages = new ArrayList<>();
        messages.addAll(validateEventTypes(entity));
        messages.addAll(validateEventTypesAreNotEmptyIfEnable(entity));
        return messages;
    }

    private static List<MessageData> validateEventTypes(final CloudEvents entity) {
        // Counts only the selected types found in EventType.connectionEventTypes(); for example,
        // two connection types plus one other type gives 2, which exceeds the limit of 1.
        final Set<EventType> connectionEventTypes = EventType.connectionEventTypes();
        long numberOfConnectionEvents = entity.getEventTypes().stream()
                .filter(connectionEventTypes::contains)
                .count();

        final boolean hasMultipleConnectionEvents = numberOfConnectionEvents > MAX_NUMBER_OF_CONNECTION_EVENTS;
        if (hasMultipleConnectionEvents) {
            final MessageData message = new MessageData("VAL.invalidConnectionEventTypes", EVENT_TYPES_FIELD_NAME, entity);
            return Collections.singletonList(message);
        }
        return Collections.emptyList();
    }

    private static List<MessageData> validateEventTypesAreNotEmptyIfEnable(final CloudEvents entity) {
        final boolean hasNotEventTypes = entity.getEventTypes().isEmpty();
        // A disabled service may have no event types; only the enabled-and-empty pair gets the
        // message, which carries no field name.
        final boolean isEnableService = entity.getEnableService();

        if (isEnableService && hasNotEventTypes) {
            final MessageData message = new MessageData("VAL.cloudEventsCanNotBeEnabledWithEmptyEventTypes", entity);
            return Collections.singletonList(message);
        }
        return Collections.emptyList();
    }
}

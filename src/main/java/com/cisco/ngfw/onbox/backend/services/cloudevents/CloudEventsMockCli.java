/*
 * Implements the cloud events contract without running any external command. It keeps the enabled
 * event types in an in-memory set: enabling adds a type, disabling removes it, and reconfiguring
 * only logs. Tests or callers can read a snapshot of the set and clear it with reset.
 */
package com.cisco.ngfw.onbox.backend.services.cloudevents;

import com.cisco.ngfw.onbox.models.cloudservices.EventType;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stub implementation of the CloudEventsCli interface that only records the enabled event types
 */
public class CloudEventsMockCli implements CloudEventsCli {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * A set, so enabling the same type twice records it once, and disabling an absent type has no
     * effect.
     */
    private final Set<EventType> enabledEventTypes = new HashSet<>();

    @Override
    public void disableEvents(final EventType eventType) {
        LOGGER.info("Stub for disabling eventType: {}", eventType);
        enabledEventTypes.remove(eventType);
    }

    @Override
    public void enableEvents(final EventType eventType) {
        LOGGER.info("Stub for enabling eventType: {}", eventType);
        enabledEventTypes.add(eventType);
    }

    @Override
    public void reconfigureEventHandler() {
        LOGGER.info("Stub for reconfiguring event handler");
    }

    public Set<EventType> getEnabledEventTypes() {
        // Returns an immutable copy, so callers cannot alter the recorded state and later changes
        // do not show up in a copy already taken.
        return ImmutableSet.copyOf(enabledEventTypes);
    }

    public void reset() {
        // Empties the recorded types, e.g. between test cases.
        enabledEventTypes.clear();
    }
}

package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsCli;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.EventType;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Provides partial implementation of business logic related to {@link CloudEvents} changing/creation.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudEventsServiceDelegate extends CloudServiceServiceDelegate<CloudEvents> {

    /**
     * Creates new CloudEventsServiceDelegate with provided injections.
     *
     * @param sseConnector              to access SSE.
     * @param managementEntityRepository to access management entities.
     * @param cloudEventsCli            to apply event types.
     */
    @Autowired
    public CloudEventsServiceDelegate(ManagementEntityRepository managementEntityRepository,
                                      SseConnector sseConnector,
                                      CloudEventsCli cloudEventsCli) {
        super(sseConnector, managementEntityRepository);
        this.cloudEventsCli = cloudEventsCli;
    }

    /**
     * Enables the event types of the created CloudEvents if its {@link CloudEvents#enableService} flag is set,
     * otherwise enables nothing.
     */
    @Override
    void beforeServiceCreate(CloudEvents cloudServiceToCreate) throws NGFWApplicationException {
        // A created service with enableService unset enables no event types and disables none.
        Set<EventType> eventTypesToEnable = getEnabledEventTypes(cloudServiceToCreate);
        enableEventTypes(eventTypesToEnable);
    }

    /**
     * Compares the event types enabled by storedCloudService and updatedCloudService (no event types when
     * {@link CloudEvents#enableService} is not set), enables the added ones and disables the removed ones.
     */
    @Override
    void beforeServiceUpdate(CloudEvents storedCloudService, CloudEvents updatedCloudService)
            throws NGFWApplicationException {
        Set<EventType> previouslyEnabledEvents = getEnabledEventTypes(storedCloudService);
        Set<EventType> eventTypesToEnable = getEnabledEventTypes(updatedCloudService);
        // Only the difference between stored and updated sets reaches the CLI; for example, stored
        // {A,B} and updated {B,C} enables C and disables A.
        updateExportedEventTypes(eventTypesToEnable, previouslyEnabledEvents);
    }

    @Override
    void beforeServiceRevert(CloudEvents storedCloudService) throws NGFWApplicationException {
        // A revert re-applies the full stored state rather than a difference: the stored types are
        // enabled and every other type is disabled.
        boolean isEnabled = storedCloudService.getEnableService();
        if (isEnabled) {
            setEventTypes(storedCloudService.getEventTypes());
        } else {
            // With the service off, every EventType value is disabled, whatever was enabled
            // before.
            disableEventTypes(Sets.newHashSet(EventType.values()));
        }
    }

    private void setEventTypes(Set<EventType> eventTypes) throws NGFWApplicationException {
        enableEventTypes(eventTypes);
        // After this step, exactly the given types are enabled and all remaining EventType values
        // are disabled.
        disableEventTypes(SetUtils.difference(Sets.newHashSet(EventType.values()), eventTypes));
    }

    /**
     * Updates currently published events if new types were added or some existing were removed.
     * In case newly provided EventTypes are equal to the old ones, does nothing.
     */
    private void updateExportedEventTypes(Set<EventType> newEventTypes, Set<EventType> oldEventTypes)
            throws NGFWApplicationException {
        // Equal sets skip all CLI calls, so an update that changes nothing sends no commands.
        boolean areEventTypesChanged = !SetUtils.isEqualSet(newEventTypes, oldEventTypes);
        if (areEventTypesChanged) {
            // Added types are enabled before removed ones are disabled; a CLI failure partway
            // through leaves the sets partly applied.
            enableAddedEventTypes(newEventTypes, oldEventTypes);
            disableRemovedEventTypes(newEventTypes, oldEventTypes);
        }
    }

    private void enableAddedEventTypes(Set<EventType> newEventTypes, Set<EventType> oldEventTypes)
            throws NGFWApplicationException {
        Set<EventType> newTypes = SetUtils.difference(newEventTypes, oldEventTypes);
        enableEventTypes(newTypes);
    }

    private void enableEventTypes(Set<EventType> newTypes) throws NGFWApplicationException {
        for (EventType eventType : newTypes) {
            cloudEventsCli.enableEvents(eventType);
        }
    }

    private void disableRemovedEventTypes(Set<EventType> newEventTypes, Set<EventType> oldEventTypes)
            throws NGFWApplicationException {
        Set<EventType> removedTypes = SetUtils.difference(oldEventTypes, newEventTypes);
        disableEventTypes(removedTypes);
    }

    private void disableEventTypes(Set<EventType> removedTypes) throws NGFWApplicationException {
        for (EventType eventType : removedTypes) {
            cloudEventsCli.disableEvents(eventType);
        }
    }

    private Set<EventType> getEnabledEventTypes(CloudEvents cloudEvents) {
        // A disabled service counts as having no enabled types, whatever getEventTypes holds.
        return cloudEvents.getEnableService() ? cloudEvents.getEventTypes() : Collections.emptySet();
    }

    private final CloudEventsCli cloudEventsCli;
}

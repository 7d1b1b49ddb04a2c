package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;

import java.util.EnumSet;
import java.util.Set;

/**
 * Instances of this class represent whether the firewall should send its logs
 * to the cloud, and if so, which ones.
 */
public class CloudEvents extends CloudService {

    /**
     * Starts as an empty EnumSet, so callers never see null unless setEventTypes passes one.
     */
    private Set<EventType> eventTypes = EnumSet.noneOf(EventType.class);

    public CloudEvents() {}

    public CloudEvents(Boolean enableService) {
        super(enableService);
    }

    /**
     * @return the types of events that should be sent to the cloud
     */
    public Set<EventType> getEventTypes() {
        return this.eventTypes;
    }

    /**
     * Sets the types of events to be sent to the cloud to those provided.
     */
    public void setEventTypes(Set<EventType> eventTypes) {
        // Stores the given set itself without copying it, and toDefaultState later clears it in
        // place, which also empties the caller's set.
        this.eventTypes = eventTypes;
    }


    @Override
    public void toDefaultState() {
        super.toDefaultState();
        this.eventTypes.clear();
    }

    @Override
    public void apply(CloudCommunicationSettings cloudSettings) {
        // If the setting returns null, unboxing it in the ternary throws a NullPointerException.
        Boolean isEnabled = cloudSettings.getEventToCloudEnabled();
        // Enabling always sends the three fixed types, FILE_MALWARE, INTRUSION and CONNECTION_ALL;
        // CONNECTION_HIGH is never chosen here.
        Set<EventType> eventTypes = isEnabled ?
            eventTypesEnabledByCloudSettings() :
            EnumSet.noneOf(EventType.class);

        setEnableService(isEnabled);
        setEventTypes(eventTypes);
    }

    private static EnumSet<EventType> eventTypesEnabledByCloudSettings() {
        return EnumSet.of(EventType.FILE_MALWARE, EventType.INTRUSION, EventType.CONNECTION_ALL);
    }

    @Override
    String defaultUuid() {
        return "00000010-0000-0000-0000-000000000010";
    }
}

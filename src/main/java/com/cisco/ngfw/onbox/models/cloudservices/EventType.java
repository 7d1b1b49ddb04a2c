package com.cisco.ngfw.onbox.models.cloudservices;

import java.util.EnumSet;
import java.util.Set;

/**
 * Constants representing various message types that can be sent to the cloud.
 */
public enum EventType {

    /** Details about malware found in web or file traffic. */
    FILE_MALWARE("FileEvent"),

    /** Intrusion detected in traffic. */
    INTRUSION("IntrusionEvent"),

    /** Connection events. */
    CONNECTION_HIGH("ConnectionEvent"),

    /** Details about connections encountered. */
    CONNECTION_ALL("ConnectionEvent_All");

    /** The name of this event type as passed on within the device. */
    private final String perlName;

    /**
     * Instantiates a value of event type.
     *
     * @param perlName the name of this event type as passed on within the device
     */
    EventType(String perlName) {
        this.perlName = perlName;
    }

    /**
     * @return intra-device message
     */
    public String perlName() {
        return this.perlName;
    }

    /**
     * @return event types of events about traffic connections
     */
    public static Set<EventType> connectionEventTypes() {
        // Returns a new mutable set on every call.
        return EnumSet.of(CONNECTION_HIGH, CONNECTION_ALL);
    }

}

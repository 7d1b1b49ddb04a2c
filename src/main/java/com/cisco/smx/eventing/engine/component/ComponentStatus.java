package com.cisco.smx.eventing.engine.component;

/**
 * An enumeration for identifying the status of an event engine component
 */
public enum ComponentStatus {
    /**
     * Declaration order sets ordinal(); values persisted or compared by ordinal would shift if
     * entries were reordered.
     */
    READY,
    STARTING,
    INITIALIZED,
    STOPPING,
    UNKNOWN
};

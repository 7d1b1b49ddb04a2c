package com.cisco.smx.eventing.engine.component;

/**
 * To be implemented by event engine components that can present their status
 */
public interface ComponentStatusService {
    /**
     * Returns the status of the component instance.
     * @return The status of the component instance.
     */
    public ComponentStatus getStatus();
}

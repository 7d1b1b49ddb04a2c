package com.cisco.ngfw.onbox.backend.services;

/**
 * Keeps local SmartAgent related caches in-sync.
 */
public interface SmartAgentStatusService {
    /**
     * Reloads the local SmartAgent caches so they match the agent's current state.
     */
    void loadCache();
}

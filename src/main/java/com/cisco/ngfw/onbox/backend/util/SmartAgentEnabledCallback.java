package com.cisco.ngfw.onbox.backend.util;

/**
 * Callback invoked once the smart agent has been enabled.
 */
@FunctionalInterface
public interface SmartAgentEnabledCallback {

    /**
     * Takes no arguments; called from the success path of an enable or when the agent is already
     * enabled.
     */
    void execute();
}

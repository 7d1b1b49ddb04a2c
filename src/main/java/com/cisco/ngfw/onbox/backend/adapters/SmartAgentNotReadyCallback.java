/*
 * Zero-argument action that register, deregister and sync run when no agent is ready.
 */
package com.cisco.ngfw.onbox.backend.adapters;

@FunctionalInterface
public interface SmartAgentNotReadyCallback {
    void execute();
}

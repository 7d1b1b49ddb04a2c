/*
 * Listener contract whose default convergence check reports false unless an implementer overrides
 * it.
 */
package com.cisco.ngfw.onbox.backend.services;

/**
 * to get PhysicalInterfaceConvergenceEvent
 * 
 */
public interface PhysicalInterfaceConvergenceEventListener {
    default public boolean isConverged() {
        return false;
    }
}

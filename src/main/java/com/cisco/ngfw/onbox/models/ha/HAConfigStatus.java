/*
 * Five plain constants: two sync states, two import states and UNKNOWN.
 */
package com.cisco.ngfw.onbox.models.ha;

/**
 * Configuration state of an HA pair: whether the peers hold the same configuration, or which one
 * is importing the configuration of the other.
 */
public enum HAConfigStatus {
    IN_SYNC,
    OUT_OF_SYNC,
    PRIMARY_IMPORTING_CONFIG,
    SECONDARY_IMPORTING_CONFIG,
    UNKNOWN
}

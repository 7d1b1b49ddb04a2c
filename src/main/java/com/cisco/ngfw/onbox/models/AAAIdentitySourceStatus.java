package com.cisco.ngfw.onbox.models;

/**
 * Has only two states, active and inactive, and no value for unknown or pending.
 */
public enum AAAIdentitySourceStatus {
    ACTIVE,
    INACTIVE
}

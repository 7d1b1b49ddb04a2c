package com.cisco.ngfw.onbox.models;

/**
 * The result of an authentication attempt.
 */
public enum AuthenticationStatus {
    SUCCESSFUL,
    FAILED
}

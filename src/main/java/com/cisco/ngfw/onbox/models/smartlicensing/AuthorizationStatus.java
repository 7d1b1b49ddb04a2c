/*
 * Fixed set of seven authorization states used by the smart licensing models.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public enum AuthorizationStatus {
    AUTHORIZED,
    AUTH_EXPIRED,
    EVAL,
    NOT_AUTHORIZED,
    OUT_OF_COMPLIANCE,
    RENEW_AUTH_FAILED,
    UNREGISTERED
}

/*
 * Registration states, including evaluation, registered and the universal PLR activation and
 * deactivation steps.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public enum RegistrationStatus {
    EVAL,
    REGISTERED,
    RENEW_CERT_FAILED,
    UNREGISTERED,
    PLR_ACTIVATION_IN_PROGRESS,
    PLR_DEACTIVATION_IN_PROGRESS,
    UNIVERSAL_PLR
}

/*
 * The three smart licensing registration states: not registered, started and finished.
 */
package com.cisco.ngfw.onbox.models;

public enum SmartLicenseRegistrationState {
    NOT_REGISTERED, REGISTRATION_STARTED, REGISTRATION_FINISHED
}

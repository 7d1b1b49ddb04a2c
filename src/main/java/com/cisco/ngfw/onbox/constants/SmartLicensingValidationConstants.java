package com.cisco.ngfw.onbox.constants;

/**
 * Shared pattern for validating reservation authorization codes.
 */
public interface SmartLicensingValidationConstants {

    /**
     * Regular expression of 34 character alphanumeric string separated by 5 "-".
     */
    String RESERVATION_AUTHORIZATION_CODE_REGEX = "(([A-Za-z0-9]){6}-){5}[A-Za-z0-9]{4}";
}

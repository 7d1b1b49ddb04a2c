package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * IP Address Validator
 */
public class IPValidator {

    /**
     * Get the error message describing a problem with the received IP address or null if there is no problem
     *
     * @param ipAddress to be validated
     * @param allowMulticast Controls whether or not a multicast IP address is considered valid
     * @param allowRD Controls whether or not a Reserved/Experimental IP address is considered valid
     * @param allowLoopback Controls whether or not a Loopback IP address is considered valid
     * @return The error message
     */
    public String validateIPAddressField(String ipAddress, boolean allowMulticast, boolean allowRD, boolean allowLoopback) {
        // Null and blank input yields no error, so emptiness is left to other constraints.
        if (ipAddress != null && StringUtils.isNotBlank(ipAddress)) {
            // The syntax check runs first, so the flag checks below only see well-formed
            // addresses.
            if (!IPAddress.isLegalIPAddress(ipAddress)) {
                return "VAL.invalidIpAddress";
            }

            /* Perform tests that require different message codes */
            if (!allowMulticast || !allowRD || !allowLoopback) {
                try {
                    IPAddress address = new IPAddress(ipAddress);

                    // Checks run in the order multicast, reserved, loopback, and the first match
                    // decides the code returned.
                    if (!allowMulticast && address.isMulticast()) {
                        return "VAL.multicastAddressNotAllowed";
                    }

                    if (!allowRD && address.isIPv4Experimental()) {
                        return "VAL.reservedAddressNotAllowed";
                    }

                    if (!allowLoopback && address.isLoopBackAddress()) {
                        return "VAL.loopbackAddressNotAllowed";
                    }
                }
                catch (NumberFormatException nfe) {
                    /* Good enough, the field will be marked invalid */
                    return "VAL.invalidIpAddress";
                }
            }
        }
        // Null means no problem was found.
        return null;
    }
}

package com.cisco.ngfw.onbox.external.sse.error;

import java.util.stream.Stream;

/**
 * Error codes a connector can report; the constant's name and its wire string are kept identical
 * so fromString matches either form.
 */
public enum ConnectorErrorCode {
    CE2000("CE2000"), // Unable to register, Unknown error,
    CE2001("CE2001"), // Unable to register, token is invalid
    CE2002("CE2002"), // Unable to register, HTTP connection failed
    CE2003("CE2003"), // Unable to register, Error while processing Cisco Cloud response,
    CE2004("CE2004"), // Unable to register, SSL connection dropped,
    CE2005("CE2005"), // Unable to register, HTTP connection Unauthorized
    CE2006("CE2006"), // Unable to register, HTTP connection Forbidden
    CE2007("CE2007"), // Unable to register, unable to resolve cloud FQDN
    CE2100("CE2100"), // Unable to enroll cisco cloud, Unknown error
    CE2102("CE2102"), // Unable to enroll cisco cloud, HTTP connection failed,
    CE2103("CE2103"), // Unable to enroll cisco cloud, Error while processing Cisco Cloud response
    CE2104("CE2104"), // Unable to enroll cisco cloud, SSL connection dropped
    CE2105("CE2105"), // Unable to enroll cisco cloud, HTTP connection Unauthorized
    CE2106("CE2106"), // Unable to enroll cisco cloud, HTTP connection Forbidden
    CE2107("CE2107"), // Unable to enroll cisco cloud, unable to resolve cloud FQDN
    CE2200("CE2200"), // Unable to refresh cisco cloud, Unknown error,
    CE2202("CE2202"), // Unable to refresh cisco cloud, HTTP connection failed
    CE2203("CE2203"), // Unable to refresh cisco cloud, Error while processing Cisco Cloud response
    CE2204("CE2204"), // Unable to refresh cisco cloud, SSL connection dropped,
    CE2205("CE2205"), // Unable to refresh cisco cloud, HTTP connection Unauthorized
    CE2206("CE2206"), // Unable to refresh cisco cloud, HTTP connection Forbidden
    CE2207("CE2207"), // Unable to refresh cisco cloud, unable to resolve cloud FQDN
    CE2300("CE2300"), // Unable to unregister, Unknown error,
    CE2302("CE2302"), // Unable to unregister, HTTP connection failed
    CE2303("CE2303"), // Unable to unregister, Error while processing Cisco Cloud response,
    CE2304("CE2304"), // Unable to unregister, SSL connection dropped,
    CE2305("CE2305"), // Unable to unregister, HTTP connection Unauthorized
    CE2306("CE2306"), // Unable to unregister, HTTP connection Forbidden
    CE2307("CE2307"), // Unable to unregister, unable to resolve cloud FQDN,
    CE2402("CE2402"), // Cloud messaging connection failed
    CE3100("CE3100"), // Unable to re-register, parsing failed
    CE3200("CE3200"), // Unable to re-register, deactivation failed
    CE3300("CE3300"), // Unable to re-register, activation failed
    UNKNOWN("UNKNOWN") // Unknown code, value not found
    ;

    private final String errorCode;

    ConnectorErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Matches case-insensitively, so "ce2001" yields CE2001. A null or unmatched string yields
     * UNKNOWN rather than null, so callers never need a null check.
     */
    public static ConnectorErrorCode fromString(String errorCode) {
        return Stream.of(ConnectorErrorCode.values())
                .filter(code -> code.errorCode.equalsIgnoreCase(errorCode))
                .findAny()
                .orElse(UNKNOWN);
    }

    /**
     * Returns the wire code, not the display text; callers compare this string with connector
     * output.
     */
    @Override
    public String toString() {
        return errorCode;
    }

    /**
     * Builds a new array on each call, so callers may change it freely. Keep it in step with the
     * CE3xxx constants.
     */
    public static String[] getReRegistrationErrors() {
        return new String[] {CE3100.toString(), CE3200.toString(), CE3300.toString()};
    }

}

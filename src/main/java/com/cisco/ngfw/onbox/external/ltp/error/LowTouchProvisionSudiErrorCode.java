/*
 * Turns free-form error text from the SUDI provisioning step into a fixed set of codes, each
 * carrying the text fragment it is recognised by; toString gives that fragment back.
 */
package com.cisco.ngfw.onbox.external.ltp.error;

import java.util.stream.Stream;

public enum LowTouchProvisionSudiErrorCode {
    INVALID_REQ("INVALID_REQ"),
    SN_NOT_CLAIMED("SN_NOT_CLAIMED"),
    CONNECTION_FAILURE("CONNECT Failed"),
    NO_PROXY_SUPPORT("No Proxy Support"),
    PROXY_AUTH_FAILED("Proxy Auth Failed"),
    PROXY_CONNECT_FAILURE("CONNECT to proxy Failed"),
    BAD_REQUEST("Generic Bad Request"),
    SUDI_TOOL_NOT_PRESENT("Suditool not present"),
    SUDI_TOOL_EXCEPTION("Suditool Exception"),
    UNKNOWN("UNKNOWN");

    private final String errorCode;

    private LowTouchProvisionSudiErrorCode(final String code) {
        this.errorCode = code;
    }

    /**
     * Case-insensitive substring search, so "Proxy Auth Failed: 407" yields PROXY_AUTH_FAILED.
     * Text that matches no fragment gives UNKNOWN, and a null code throws NullPointerException.
     */
    public static LowTouchProvisionSudiErrorCode fromString(final String code) {
        return Stream.of(LowTouchProvisionSudiErrorCode.values())
                .filter((error) -> code.toLowerCase().contains(error.errorCode.toLowerCase()))
                .findAny()
                .orElse(UNKNOWN);
    }

    @Override
    public String toString() {
        return errorCode;
    }
}

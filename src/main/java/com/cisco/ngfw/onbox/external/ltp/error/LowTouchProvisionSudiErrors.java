/*
 * Supplies a lookup from SUDI error codes to message-key strings, so a code parsed by
 * LowTouchProvisionSudiErrorCode.fromString can be turned into a key.
 */
package com.cisco.ngfw.onbox.external.ltp.error;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class LowTouchProvisionSudiErrors {
    /**
     * Private, so the class is used only through its static builder.
     */
    private LowTouchProvisionSudiErrors(){
    }

    /**
     * Builds a fresh immutable map on each call. UNKNOWN has no entry, so get(UNKNOWN) returns
     * null and the caller must supply a fallback. ImmutableMap's builder throws if a key is put
     * twice.
     */
    public static Map<LowTouchProvisionSudiErrorCode, String> buildLtpSudiErrorsByCode() {
        return ImmutableMap.<LowTouchProvisionSudiErrorCode, String>builder()
            .put(LowTouchProvisionSudiErrorCode.INVALID_REQ, "GENERAL.ltpInvalidSudiSseRequest")
            .put(LowTouchProvisionSudiErrorCode.SN_NOT_CLAIMED, "GENERAL.ltpSerialNumberNotClaimed")
            .put(LowTouchProvisionSudiErrorCode.PROXY_CONNECT_FAILURE, "GENERAL.ltpProxyConnectFailure")
            .put(LowTouchProvisionSudiErrorCode.PROXY_AUTH_FAILED, "GENERAL.ltpProxyAuthFailure")
            .put(LowTouchProvisionSudiErrorCode.BAD_REQUEST, "GENERAL.ltpSudiBadRequestFailure")
            .put(LowTouchProvisionSudiErrorCode.CONNECTION_FAILURE, "GENERAL.ltpSudiConnectionError")
            .put(LowTouchProvisionSudiErrorCode.NO_PROXY_SUPPORT, "GENERAL.ltpSudiProxySupportNotAvailable")
            .put(LowTouchProvisionSudiErrorCode.SUDI_TOOL_NOT_PRESENT, "GENERAL.ltpSudiToolNotFound")
            .put(LowTouchProvisionSudiErrorCode.SUDI_TOOL_EXCEPTION, "GENERAL.ltpSudiToolException")
            .build();
    }
}

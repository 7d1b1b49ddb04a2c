/*
 * Lists SSL and DTLS versions with their configuration names and the cipher security levels each
 * accepts, and resolves a name back to its constant through a static map. The helpers name the
 * lowest DTLS version, the version behind the Kenton UI label and the unsupported versions, and
 * hasDeprecatedProtocols checks a cipher's versions against that last list.
 */
package com.cisco.ngfw.onbox.models.devicesettings.enums;

import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SSL/DTLS protocol versions and the security levels each of them supports.
 */
public enum SSLProtocolVersionType {

    /**
     * TLS 1.0, TLS 1.1 and DTLS 1.0 list every level except HIGH.
     */
    TLSV1("tlsv1", SSLSecurityLevelType.ALL, SSLSecurityLevelType.LOW,
            SSLSecurityLevelType.MEDIUM, SSLSecurityLevelType.CUSTOM),
    TLSV1_1("tlsv1.1", SSLSecurityLevelType.ALL, SSLSecurityLevelType.LOW,
            SSLSecurityLevelType.MEDIUM, SSLSecurityLevelType.CUSTOM),
    /**
     * values() passes all five levels, HIGH included.
     */
    TLSV1_2("tlsv1.2", SSLSecurityLevelType.values()),
    DTLSV1("dtlsv1", SSLSecurityLevelType.ALL, SSLSecurityLevelType.LOW,
            SSLSecurityLevelType.MEDIUM, SSLSecurityLevelType.CUSTOM),
    DTLSV1_2("dtlsv1.2", SSLSecurityLevelType.values());

    private String sslVersionName;
    private List<SSLSecurityLevelType> supportedLevels;
    /**
     * Filled by the static block, which runs after all constants exist, so every version name is
     * present.
     */
    private static Map<String, SSLProtocolVersionType> protocolVersionToNameMap = new HashMap<>();

    static {
        for (SSLProtocolVersionType protocolVersion : SSLProtocolVersionType.values()) {
            protocolVersionToNameMap.put(protocolVersion.getSSlProtocolVersionName(), protocolVersion);
        }
    }

    SSLProtocolVersionType(String sslVersionName, SSLSecurityLevelType... supportedLevels) {
        this.sslVersionName = sslVersionName;
        // Arrays.asList gives a fixed-size list that the getter returns as is, so adding or
        // removing through it throws UnsupportedOperationException.
        this.supportedLevels = Arrays.asList(supportedLevels);
    }

    public String getSSlProtocolVersionName() {
        return sslVersionName;
    }

    public List<SSLSecurityLevelType> getSupportedSecurityLevels() {
        return supportedLevels;
    }

    /**
     * Exact, case-sensitive match: "tlsv1.2" gives TLSV1_2, while "TLSv1.2" or null gives null.
     */
    public static SSLProtocolVersionType getSSLProtocolVersionTypeForName(String sslVersionName) {
        return protocolVersionToNameMap.get(sslVersionName);
    }

    //The lowest DTLS version
    public static SSLProtocolVersionType minimalDTLSVersion() {
        return DTLSV1;
    }

    //The DTLS version a protocol in the Kenton UI is labeled as
    public static SSLProtocolVersionType kentonDTLSVersion() {
        return DTLSV1;
    }

    //return a list of the versions that aren't supported
    public static List<SSLProtocolVersionType> unsupportedVersions() {
        return Collections.emptyList();
    }

    public static boolean hasDeprecatedProtocols(SSLCipher cipher) {
        // With the unsupported list empty, anyMatch never runs the lambda and returns false for
        // any cipher.
        return unsupportedVersions().stream().anyMatch(r -> cipher.getProtocolVersions().contains(r));
    }
}

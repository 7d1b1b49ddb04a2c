/*
 * Names each cipher security level and maps a level name back to its constant through a map filled
 * once in the static block.
 */
package com.cisco.ngfw.onbox.models.devicesettings.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The various SSL cipher security levels: all, low, medium, high, custom.
 *
 */
public enum SSLSecurityLevelType {
    ALL("all"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    CUSTOM("custom");

    private String sslSecurityLevelName;
    private static Map<String, SSLSecurityLevelType> securityNameToEnumMap = new HashMap<>();

    static {
        for (SSLSecurityLevelType securityLevel : SSLSecurityLevelType.values()) {
            securityNameToEnumMap.put(securityLevel.getSSLSecurityLevelName(), securityLevel);
        }
    }

    SSLSecurityLevelType (String sslSecurityLevelName) {
        this.sslSecurityLevelName = sslSecurityLevelName;
    }

    public String getSSLSecurityLevelName () {
        return sslSecurityLevelName;
    }

    /**
     * Case-sensitive: "high" gives HIGH, but "HIGH" or an unknown name gives null rather than an
     * exception.
     */
    public static SSLSecurityLevelType getSSLSecurityLevelTypeEnumForName(String securityLevelName) {
        return securityNameToEnumMap.get(securityLevelName);
    }
}

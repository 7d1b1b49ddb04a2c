/*
 * Pairs each DH group with its configuration name and key exchange family: DH for groups 2, 14 and
 * 15, ECDH for 19, 20 and 21.
 */
package com.cisco.ngfw.onbox.models.devicesettings.enums;

/**
 * The Diffie-Hellman (DH) groups and the key exchange type each belongs to.
 */
public enum SSLGroupType {
    GROUP_2("group2", "DH"),
    GROUP_14("group14", "DH"),
    GROUP_15("group15", "DH"),
    GROUP_19("group19", "ECDH"),
    GROUP_20("group20", "ECDH"),
    GROUP_21("group21", "ECDH");

    private String sslGroupName;
    private String supportedType;

    SSLGroupType(String sslGroupName, String supportedType) {
        this.sslGroupName = sslGroupName;
        this.supportedType = supportedType;
    }

    public String getSSLGroupName() {
        return sslGroupName;
    }

    public String getSupportedType() {
        return supportedType;
    }

    /**
     * Compares case-insensitively, so GROUP_19 matches "ecdh"; a null type gives false.
     */
    public boolean isSupportedGroupType(String type) {
        return this.supportedType.equalsIgnoreCase(type);
    }
}

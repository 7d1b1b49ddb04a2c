/*
 * Two checksum sources, each with a fixed integer code; get looks one up by code and getByName by
 * lower-case name.
 */
package com.cisco.ngfw.onbox.models;

public enum DeployedConfigChecksumType {

    DEPLOYED_LOCALLY(0), SYNCED_FROM_PEER(1);

    /**
     * Unboxing a null v throws NullPointerException, and any code other than 0 or 1 returns null.
     */
    public static DeployedConfigChecksumType get(Integer v) {
        switch (v) {
            case 0:
                return DEPLOYED_LOCALLY;
            case 1:
                return SYNCED_FROM_PEER;
            default:
                break;
        }
        return null;
    }

    /**
     * Matches only lower-case names, so "DEPLOYED_LOCALLY" returns null, and a null name throws
     * NullPointerException.
     */
    public static DeployedConfigChecksumType getByName(String name) {
        switch (name) {
            case "deployed_locally":
                return DEPLOYED_LOCALLY;
            case "synced_from_peer":
                return SYNCED_FROM_PEER;
            default:
                break;
        }
        return null;
    }

    public Integer getValue() {
        return value;
    }

    private final Integer value;

    DeployedConfigChecksumType(Integer value) {
        this.value = value;
    }
}

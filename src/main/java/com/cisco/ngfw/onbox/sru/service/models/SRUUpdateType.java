/*
 * Lists the callers that can trigger an SRU update, each with a fixed integer code from 0 to 5 and
 * a lowercase name. get and getByName turn a code or name back into a constant and return null for
 * anything unknown.
 */
package com.cisco.ngfw.onbox.sru.service.models;

public enum SRUUpdateType {
    SNORT_UPGRADED(0),
    SRU_UPDATE(1),
    FRESH_INSTALL(2),
    FORCED_UPGRADE(3),
    HA_SRU_UPDATE(4),
    HA_FORCED_SRU_UPDATE(5);

    private final Integer value;

    public static SRUUpdateType get(Integer value) {
        // Switching on the Integer unboxes it, so a null value throws NullPointerException; for
        // example get(4) returns HA_SRU_UPDATE and get(6) returns null.
        switch (value) {
            case 0:
                return SNORT_UPGRADED;
            case 1:
                return SRU_UPDATE;
            case 2:
                return FRESH_INSTALL;
            case 3:
                return FORCED_UPGRADE;
            case 4:
                return HA_SRU_UPDATE;
            case 5:
                return HA_FORCED_SRU_UPDATE;
            default:
                return null;
        }
    }

    public static SRUUpdateType getByName(String name) {
        // Matching is exact and case-sensitive, so "SRU_UPDATE" returns null, and a null name
        // throws NullPointerException.
        switch (name) {
            case "snort_upgraded":
                return SNORT_UPGRADED;
            case "sru_update":
                return SRU_UPDATE;
            case "fresh_install":
                return FRESH_INSTALL;
            case "forced_upgrade":
                return FORCED_UPGRADE;
            case "ha_sru_update":
                return HA_SRU_UPDATE;
            case "ha_forced_sru_update":
                return HA_FORCED_SRU_UPDATE;
            default:
                return null;
        }
    }

    SRUUpdateType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}

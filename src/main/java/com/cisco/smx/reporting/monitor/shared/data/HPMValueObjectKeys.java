/*
 * Names the kinds of poll value objects.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Keys of the value objects that the HPM inventory categorizes (the key attribute of its
 * categories) and of the poll status object.
 */
public enum HPMValueObjectKeys {

    ASA_HEALTH,
    IPS_HEALTH,
    DEVICE_POLL_STATUS,
    RA_USERS_TABLE,
    RA_USERS_TABLE_ROW,
    S2S_TUNNELS_TABLE,
    S2S_TUNNELS_TABLE_ROW,
    TEST_ASA_HEALTH,
    TEST_IPS_TRAFFIC;

    /**
     * @return the key of that name, or null when there is none
     */
    public static HPMValueObjectKeys getKeyEnum(String key) {
        // A linear scan over the constants; unlike valueOf, an unknown or null name yields null
        // instead of an exception.
        for (HPMValueObjectKeys k : values()) {
            if (k.name().equals(key)) {
                return k;
            }
        }
        return null;
    }
}

/*
 * Numbers nine node states from 0 to 8 and converts between each constant and its integer through
 * getValue and get.
 */
package com.cisco.ngfw.onbox.models.ha;

public enum HANodeState {
    SINGLE_NODE(0),
    HA_ACTIVE_NODE(1),
    HA_STANDBY_NODE(2),
    HA_SUSPENDED_NODE(3),
    HA_FAILED_NODE(4),
    HA_CONFIGURATION_SYNC(5),
    HA_NEGOTIATING_NODE(6),
    HA_DISABLED_NODE(7),
    HA_UNKNOWN_NODE(8);

    private final Integer value;

    public static HANodeState get(Integer value) {
        // The cases repeat the numbers given to the constructors, so any new constant needs a
        // matching case here. Values outside 0-8 return null, and a null argument throws
        // NullPointerException on unboxing.
        switch (value) {
            case 0:
                return HANodeState.SINGLE_NODE;
            case 1:
                return HANodeState.HA_ACTIVE_NODE;
            case 2:
                return HANodeState.HA_STANDBY_NODE;
            case 3:
                return HANodeState.HA_SUSPENDED_NODE;
            case 4:
                return HANodeState.HA_FAILED_NODE;
            case 5:
                return HANodeState.HA_CONFIGURATION_SYNC;
            case 6:
                return HANodeState.HA_NEGOTIATING_NODE;
            case 7:
                return HANodeState.HA_DISABLED_NODE;
            case 8:
                return HANodeState.HA_UNKNOWN_NODE;
            default:
                return null;
        }
    }

    HANodeState(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

}

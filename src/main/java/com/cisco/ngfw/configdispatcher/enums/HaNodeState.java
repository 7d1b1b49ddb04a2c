/*
 * Pairs each HA node state constant with a fixed int code and offers a reverse lookup from a code
 * back to its constant.
 */
package com.cisco.ngfw.configdispatcher.enums;

import org.apache.log4j.Logger;

public enum HaNodeState {

    /**
     * HA state of the current FTD, including peer failure and general failure.
     */

    UNINITIALIZED(0xFF),
    HA_STATE_DISABLED(0x02),
    HA_STATE_ACTIVE(0x01),
    HA_STATE_STANDBY(0x03),
    HA_STATE_STANDBY_APPSYNC(0x04),
    HA_STATE_STANDBY_CONFIG(0x05),
    HA_STATE_PEER_FAILED(0x06),
    HA_STATE_GENERAL_FAILURE(0x07);

    /**
     * Declaration order does not follow the codes: UNINITIALIZED is 0xFF and comes first, and
     * ACTIVE (0x01) follows DISABLED (0x02). So ordinal() differs from this value; compare codes
     * through getStatusValue.
     */
    private int statusValue;
    private static final Logger logger = Logger.getLogger(HaNodeState.class);

    HaNodeState(int statusValue) { this.statusValue = statusValue; }

    public int getStatusValue() {
        return statusValue;
    }

    /**
     * Scans values() linearly and returns the constant whose code matches; for example, 3 gives
     * HA_STATE_STANDBY. An undefined code such as 0 is logged as an error and yields null, so
     * callers must check for null.
     */
    public static HaNodeState getHaNodeStateEnumFromState(int status) {
        for (HaNodeState haNodeState : HaNodeState.values()) {
            if(status == haNodeState.statusValue) {
                return haNodeState;
            }
        }
        logger.error("Trying to look up HaNodeState for value '" + status + "' this is not defined");
        return null;
    }
}

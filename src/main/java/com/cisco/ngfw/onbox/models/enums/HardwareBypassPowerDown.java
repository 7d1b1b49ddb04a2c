/*
 * Lists the three hardware bypass power-down settings as plain constants with no attached values.
 */
package com.cisco.ngfw.onbox.models.enums;

public enum HardwareBypassPowerDown {
    BYPASS_POWERDOWN, BYPASS_POWERDOWN_PERSIST, DISABLE_BYPASS_POWERDOWN;
}

/*
 * Declares one shared constant, zero, as the exit code meaning success.
 */
package com.cisco.ngfw.onbox.constants;

public interface UpgradeUtilsConstants {
    public static final int EXIT_CODE_SUCCESS = 0;
}

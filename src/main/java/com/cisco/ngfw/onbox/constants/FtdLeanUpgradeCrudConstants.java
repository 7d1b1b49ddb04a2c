/*
 * Gathers the fixed inputs for running the update manager shell script and reading its result: the
 * script path passed through Utils.relocateFile, the cancel and retry command lines that run it
 * through sudo with a task flag and detach mode, a few name strings, the exit code each command
 * reports on success, and a map that turns other exit codes into message template keys.
 */
package com.cisco.ngfw.onbox.constants;

import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.ImmutableMap;

public class FtdLeanUpgradeCrudConstants {

    public static final String SCRIPT_FILE = Utils.relocateFile("/ngfw/usr/local/sf/bin/ftd_update_mgr.sh");
    /**
     * Must stay below SCRIPT_FILE, because static fields are set in textual order and this array
     * takes the path's value when it is built.
     */
    public static final String[] CMD_CANCEL = {"sudo",SCRIPT_FILE,"-t", "update_cancel", "-m", "detach"};
    public static final String[] CMD_RETRY = {"sudo",SCRIPT_FILE,"-t", "retry_ftd_upgrade", "-m", "detach"};
    public static final String STACK_NAME = "stackName";
    public static final String STACK_NAME_VALUE = "ftdUpgradeStack";
    public static final String MAJOR_UPGRADE = "major";
    public static final String MINOR_UPGRADE = "minor";
    public static final String UPGRADE_JOB = "upgradeJob";

    /**
     * A command's result is compared against these to mean success, 158 for cancel and 252 for
     * retry, and neither code has an entry in the error map.
     */
    public static final int CANCEL_EXIT_CODE_SUCCESS            = 158;
    public static final int RETRY_EXIT_CODE_SUCCESS             = 252;

    /**
     * Keys are exit codes and each value is the template prefix plus the same number, so exit 233
     * yields VAL.ftdUpdateMgrError_233, while a code not listed, such as 1, gets null from get.
     */
    public static final ImmutableMap<Integer, String> EXIT_CODE_2_ERROR_MESSAGE = ImmutableMap.<Integer, String>builder()
            .put(131, "VAL.ftdUpdateMgrError_131")
            .put(132, "VAL.ftdUpdateMgrError_132")
            .put(133, "VAL.ftdUpdateMgrError_133")
            .put(156, "VAL.ftdUpdateMgrError_156")
            .put(157, "VAL.ftdUpdateMgrError_157")
            // 158: success code
            .put(159, "VAL.ftdUpdateMgrError_159")
            .put(160, "VAL.ftdUpdateMgrError_160")
            .put(161, "VAL.ftdUpdateMgrError_161")
            .put(162, "VAL.ftdUpdateMgrError_162")
            .put(231, "VAL.ftdUpdateMgrError_231")
            .put(233, "VAL.ftdUpdateMgrError_233")
            .put(235, "VAL.ftdUpdateMgrError_235")
            .put(238, "VAL.ftdUpdateMgrError_238")
            .put(239, "VAL.ftdUpdateMgrError_239")
            .put(240, "VAL.ftdUpdateMgrError_240")
            .put(241, "VAL.ftdUpdateMgrError_241")
            .put(242, "VAL.ftdUpdateMgrError_242")
            .put(243, "VAL.ftdUpdateMgrError_243")
            .put(244, "VAL.ftdUpdateMgrError_244")
            .put(245, "VAL.ftdUpdateMgrError_245")
            // 252: success code
            .put(254, "VAL.ftdUpdateMgrError_254")
            .build();
}

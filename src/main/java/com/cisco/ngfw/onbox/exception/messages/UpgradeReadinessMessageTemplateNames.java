/*
 * Names the message-template keys for readiness-check validation errors. Each constant holds a
 * VAL. key of the kind that MessageData and ApplicationException take, not the message text
 * itself.
 */
package com.cisco.ngfw.onbox.exception.messages;

/**
 *  Interface to hold the upgrade readiness error message keys (template names).
 */
public interface UpgradeReadinessMessageTemplateNames {

    /**
     * As interface fields these are implicitly static and final.
     */
    public static String VAL_NO_INSTALL_READINESS_SCRIPT= "VAL.noUpgradeReadinessScript";

    public static String VAL_FAILURE_RUNNING_SCRIPT= "VAL.failureRunningScript";

    public static String VAL_UNEXPECTED_ERROR_RUNNING_SCRIPT= "VAL.unexpectedErrorRunningScript";

    public static String VAL_STATUS_LOG_FILE_CORRUPTED = "VAL.noLogFileCorrupted";

    public static String VAL_NO_READINESS_CHECK_INITIATED = "VAL.noUpgradeInitiated";

    public static String VAL_UPGRADE_FILE_AND_DEVICE_SAME_VERSION="VAL.upgradeFileAndDeviceVersionSame";

    public static String VAL_UNEXPECTED_EXIT_CODE="VAL.unExpectedExitCode";

    public static String VAL_NO_UPGRADE_SCRIPT = "VAL.noUpgradeStatusScript";

}

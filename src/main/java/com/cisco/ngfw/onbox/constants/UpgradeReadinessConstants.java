/*
 * Holds the fixed strings used by the readiness check: the status and failure messages, the
 * install and status script paths, the command-line flags, the sudo word and the interpreter
 * paths.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * This class has constants for the upgrade readiness check
 *
 */
public interface UpgradeReadinessConstants {

    /**
     * Interface fields are implicitly static and final, so these cannot be reassigned even without
     * the final keyword.
     */
    public static String UPGRADE_READINESS_FAILED = "Upgrade Readiness Check completed with errors. Please check the Upgrade Readiness Check Report for more details which can be found at Device --> Updates --> System Upgrade";

    public static String UPGRADE_READINESS_IN_PROGRESS_STATUS_MESSAGE = "Running Upgrade Readiness Check";

    public static String UPGRADE_READINESS_SUCCESS_STATUS_MESSAGE = "Upgrade Readiness Check Completed Successfully";

    public static String UPGRADE_READINESS_ERROR_EXECUTING_STATUS_MESSAGE = "Error executing Upgrade Readiness Check";

    public static String UPGRADE_READINESS_CHECK_SCRIPT = "/ngfw/usr/local/sf/bin/install_update.pl";

    public static String READINESS_FLAG ="--readiness-check";

    public static String SUDO = "sudo";

    public static String DETACH_FLAG = "--detach";

    public static String UPGRADE_READINESS_STATUS_SCRIPT = "/ngfw/usr/local/sf/bin/fdm_upgrade_status.py";

    /**
     * These three interpreter paths repeat the literals that UpgradeReadinessUtils.getPythonPath
     * tests.
     */
    public static String PYTHON = "/usr/bin/python";

    public static String PYTHON_3_PATH = "/usr/bin/python3";

    public static String PYTHON_3_ALT_PATH = "/ngfw/usr/bin/python3";
    
    public static String UPGRADE_READINESS_FLAG = "-u";

}

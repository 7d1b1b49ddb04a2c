package com.cisco.ngfw.external.utils;

import java.io.File;

import org.apache.log4j.Logger;

public class NgfwExternalUtility {

    private static Logger logger = Logger.getLogger(NgfwExternalUtility.class);
    /**
     * Empty unless onbox mode is found, so commands run without sudo by default.
     */
    private static String SUDO_FOR_ONBOX = "";
    private static LinuxSystemCommand perlCall = new LinuxSystemCommand();

    static {
        // Checked once when the class loads; a marker file created later has no effect until
        // restart.
        isFTDInOnboxMode();
    }

    /**
     * Method checks if it is FTD in onbox mode and, if so, makes system
     * commands run with sudo.
     */
    private static void isFTDInOnboxMode() {
        File file = new File(NgfwExternalConstants.ONBOX_RUN_FILE_PATH);
        // Only a regular file at the marker path turns on onbox mode; a directory there does not.
        if (file.exists() && !file.isDirectory()){
            logger.info("FTD is in onbox mode");
            SUDO_FOR_ONBOX = "sudo ";
        }
    }

    /**
     * Get modified prefix string for ONBOX mode
     */
    private static String getSystemCommandPrefix(){
        return SUDO_FOR_ONBOX;
    }

    /**
     * Generic call method for a script command, run with the onbox prefix.
     */
    public static LinuxSystemCommand.CommandResult callAppScript(String command) {
        // All callers share one LinuxSystemCommand with one process field, so calls from several
        // threads overwrite each other's process.
        LinuxSystemCommand.CommandResult commandResult = perlCall.systemCmd(getSystemCommandPrefix() + command);
        return commandResult;
    }

    public static boolean isNotNullOrEmpty(String inputString) {
        // A string of only whitespace counts as empty.
        if (inputString != null && !inputString.trim().isEmpty()){
            return true;
        } else {
            return false;
        }
    }
}

package com.cisco.ngfw.onbox.cli.deltagen.commands;

/**
 * Helper functions used by different classes.
 *
 */
public class CliHelper {

    /**
     * Helper method to determine if the string is empty or null
     * @param str the string to check
     * @return boolean : true if string is empty or null, otherwise false
     */
    public static boolean isNullOrEmpty(String str) {

        // A whitespace-only string counts as empty, for example "  ".
        if(null == str || str.trim().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Null becomes "" and anything else is trimmed, so callers never get null.
     */
    public static String emptyOrTrim(String string) {
        if (string == null) {
            return "";
        } else {
            return string.trim();
        }
    }
}

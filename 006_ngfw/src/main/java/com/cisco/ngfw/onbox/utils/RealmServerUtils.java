package com.cisco.ngfw.onbox.utils;

/**
 * Helpers of the directory (realm) server commands.
 */
public final class RealmServerUtils {

    private RealmServerUtils() {
    }

    /**
     * Quotes a command value so that spaces in it (as in a base DN) stay part of the value.
     */
    public static String addDoubleQuotes(String value) {
        return "\"" + value + "\"";
    }
}

/*
 * Small string helpers for directory server commands: quoting a value, and taking the user name
 * out of a login that may be a distinguished name.
 */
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

    /**
     * The user name of a directory login: the value of the first part of a distinguished name
     * ("cn=admin,dc=example,dc=com" gives "admin"), or the login itself when it is no DN.
     */
    public static String parseDirUserName(String dirUserName) {
        if (dirUserName == null) {
            return null;
        }
        // Splits only at the first comma that has no backslash before it, so in
        // "cn=ops\,eu,dc=example" the first part is "cn=ops\,eu" and the result is "ops\,eu", with
        // the escape kept.
        String firstPart = dirUserName.split("(?<!\\\\),", 2)[0];
        int equalsSign = firstPart.indexOf('=');
        // When the first part has no '=', the whole login comes back untrimmed, even if it
        // contains commas.
        return equalsSign < 0 ? dirUserName : firstPart.substring(equalsSign + 1).trim();
    }
}

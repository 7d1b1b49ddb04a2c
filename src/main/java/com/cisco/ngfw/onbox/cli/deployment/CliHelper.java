/*
 * Null-tolerant string helpers: whitespace-only text counts as empty, and null trims to an empty
 * string.
 */
package com.cisco.ngfw.onbox.cli.deployment;

public class CliHelper {
    public static boolean isNullOrEmpty(String value) {
        return (null == value) || value.trim().isEmpty();
    }

    public static String emptyOrTrim(String value) {
        return value == null ? "" : value.trim();
    }
}

/*
 * Checks that a text is a host name. It drops one trailing dot, bounds the length, then requires
 * every dot-separated label to match LABEL.
 */
package com.cisco.ngfw.onbox.utils.ipaddress;

import java.util.regex.Pattern;

/**
 * Host name checks.
 */
public final class HostUtils {

    /**
     * A label of a host name: 1 to 63 letters, digits or '-', not starting or ending with '-'.
     */
    private static final Pattern LABEL = Pattern.compile("[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");

    private static final int MAX_HOSTNAME_LENGTH = 253;

    private HostUtils() {
    }

    /**
     * @return true if the text is a host name after RFC 1123: dot separated labels, at most 253
     * characters, an optional trailing dot
     */
    public static boolean isValidHostname(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return false;
        }
        // Only one trailing dot is removed, so "host.." keeps an empty last label and fails.
        String name = hostname.endsWith(".") ? hostname.substring(0, hostname.length() - 1) : hostname;
        if (name.isEmpty() || name.length() > MAX_HOSTNAME_LENGTH) {
            return false;
        }
        // The -1 limit keeps empty labels, so "a..b" or ".a" fails instead of the empty parts
        // being silently dropped.
        for (String label : name.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Static encoding helpers behind a private constructor, so the class is never instantiated.
 */
package com.cisco.smx.reporting.monitor.communication.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodings of device requests: commands in the URL path and basic credentials.
 */
public class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Encodes a command for the URL path; a blank is written %20.
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        // URLEncoder writes a blank as + and a literal + as %2B, so the replace only touches
        // blanks: show version gives show%20version.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    public static String getBase64String(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}

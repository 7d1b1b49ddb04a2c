/*
 * Holds one shared string constant for authentication code to reference.
 */
package com.cisco.ngfw.onbox.constants;

public class AuthenticationConstants {
    public static final String CSRF_TOKEN = "<CSRF_TOKEN>";
}

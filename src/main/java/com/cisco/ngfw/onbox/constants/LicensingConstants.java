/*
 * Holds two fixed display strings, one for license registration and one for un-registration.
 */
package com.cisco.ngfw.onbox.constants;

public class LicensingConstants {
    public static final String LICENSE_REGISTER = "Cisco Smart Software Manager Registration";
    public static final String LICENSE_UNREGISTER = "Cisco Smart Software License and Cloud Services Un-registration";
}

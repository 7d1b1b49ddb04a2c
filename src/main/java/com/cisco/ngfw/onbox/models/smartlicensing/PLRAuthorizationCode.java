/*
 * A distinct type whose no-argument constructor just calls PLRCode's.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

/**
 * The PLR authorization code that is installed on the device; it adds nothing to PLRCode.
 */
public class PLRAuthorizationCode extends PLRCode {
    public PLRAuthorizationCode() {
        super();
    }
}

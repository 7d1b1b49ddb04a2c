/*
 * Subclass of PLRCode that adds no fields or behavior of its own.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class PLRRequestCode extends PLRCode {
    public PLRRequestCode() {
        super();
    }
}

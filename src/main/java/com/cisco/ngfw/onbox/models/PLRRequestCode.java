/*
 * A PLRCode subtype that adds nothing beyond the inherited code field.
 */
package com.cisco.ngfw.onbox.models;

public class PLRRequestCode extends PLRCode {
}

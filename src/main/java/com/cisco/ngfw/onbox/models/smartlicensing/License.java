/*
 * Concrete license with no fields beyond LicenseBase; LicenseReservation converts to and from it.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class License extends LicenseBase {
    
}

/*
 * Job history for license registration; status handling comes from LicenseJobHistory.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class LicenseRegistrationJobHistory extends LicenseJobHistory {
}

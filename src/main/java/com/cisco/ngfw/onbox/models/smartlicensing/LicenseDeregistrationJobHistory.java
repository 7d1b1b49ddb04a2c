/*
 * Job history for license deregistration, inheriting the status-message rewrite of
 * LicenseJobHistory.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class LicenseDeregistrationJobHistory extends LicenseJobHistory {}

/*
 * History record type for performance tier update jobs, sharing LicenseJobHistory's status
 * rewrite.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class PerformanceTierUpdateJobHistory extends LicenseJobHistory {}

package com.cisco.ngfw.onbox.models;

/**
 * The web analytics setting of the device manager; one entry under a fixed uuid, created at
 * bootstrap with the defaults.
 */
public class WebAnalyticsSetting extends ManagementEntity {
}

/*
 * Selects the Azure cloud an AzureApplicationInsights integration targets.
 */
package com.cisco.ngfw.onbox.models.azure;

public enum Region {
    DEFAULT,
    CHINA,
    GOVERNMENT,
    CUSTOM
}

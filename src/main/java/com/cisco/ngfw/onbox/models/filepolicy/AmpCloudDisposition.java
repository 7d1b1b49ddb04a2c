package com.cisco.ngfw.onbox.models.filepolicy;

/**
 * Cloud disposition levels, ordered from DISABLED up to VERY_HIGH.
 */
public enum AmpCloudDisposition {
    DISABLED, MEDIUM, HIGH, VERY_HIGH;
}

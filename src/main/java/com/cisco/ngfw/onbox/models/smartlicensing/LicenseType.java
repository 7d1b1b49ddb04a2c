/*
 * License kinds that FeatureType tests against; several of them can enable one feature.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public enum LicenseType {
    BASE,
    MALWARE,
    THREAT,
    URLFILTERING,
    APEX,
    PLUS,
    VPNOnly
}

/*
 * Hook for extra license checks: LicenseManager calls each delegate once per missing feature
 * except BASE, passing the shared message list to append to.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.FeatureType;

import java.util.List;

public interface LicenseComplianceDelegate {
    void validateLicenses(final FeatureType licenseType,
                          final List<MessageData> messageDataList);
}

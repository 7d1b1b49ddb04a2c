/*
 * Maps each feature to the license types that turn it on, and reports which features a given
 * license set leaves off. A feature is active when it shares at least one license with the set, so
 * RAVPN needs any one of APEX, PLUS or VPNOnly.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum FeatureType {
    BASE(LicenseType.BASE),
    MALWARE(LicenseType.MALWARE),
    THREAT(LicenseType.THREAT),
    URLFILTERING(LicenseType.URLFILTERING),
    RAVPN(LicenseType.APEX, LicenseType.PLUS, LicenseType.VPNOnly);

    private final Set<LicenseType> licenseTypes = new HashSet<>();

    FeatureType(final LicenseType... licensesAssociated) {
        Collections.addAll(licenseTypes, licensesAssociated);
    }

    public Set<LicenseType> getLicenseTypes() {
        return Collections.unmodifiableSet(licenseTypes);
    }

    /**
     * Works on a copy, so neither the caller's set nor the enum's own set is changed; an empty
     * input gives false and a null one throws.
     */
    public boolean isFeatureActive(final Set<LicenseType> currentLicenses) {
        final Set<LicenseType> intersection = new HashSet<>(currentLicenses);
        intersection.retainAll(licenseTypes);
        return !intersection.isEmpty();
    }

    /**
     * Example: {BASE, PLUS} leaves MALWARE, THREAT and URLFILTERING missing, while RAVPN counts as
     * active through PLUS.
     */
    public static Set<FeatureType> getMissingFeatures(final Set<LicenseType> currentLicenses) {
        final Set<FeatureType> missingFeatures = new HashSet<>();
        for (final FeatureType feature : FeatureType.values()) {
            if (!feature.isFeatureActive(currentLicenses)) {
                missingFeatures.add(feature);
            }
        }
        return missingFeatures;
    }
}

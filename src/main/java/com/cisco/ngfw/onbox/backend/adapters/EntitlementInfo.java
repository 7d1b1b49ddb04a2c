/*
 * Value object pairing a license type with a performance tier, compared by both fields; a missing
 * tier is replaced by the legacy tier at construction.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * Entitlement Information for the smart license.
 */
public class EntitlementInfo {
    /**
     * Used as the default when no tier is given, by both the constructor and the one-argument get.
     */
    public static final String LEGACY_PERFORMANCE_TIER = "FTDv";

    private final LicenseType licenseType;
    private final String performanceTier;

    public EntitlementInfo(@NotNull LicenseType licenseType, @Nullable String performanceTier) {
        this.licenseType = licenseType;
        // Replacing null makes performanceTier never null, so equals can call it directly;
        // get(type) and get(type, null) therefore produce equal objects.
        this.performanceTier = performanceTier == null ? LEGACY_PERFORMANCE_TIER : performanceTier;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getPerformanceTier() {
        return performanceTier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntitlementInfo that = (EntitlementInfo) o;
        return licenseType == that.licenseType && performanceTier.equals(that.performanceTier);
    }

    @Override
    public int hashCode() {

        return Objects.hash(licenseType, performanceTier);
    }

    @Override
    public String toString() {
        return "EntitlementInfo{" +
                "licenseType=" + licenseType +
                ", performanceTier='" + performanceTier + '\'' +
                '}';
    }

    /**
     * Equivalent to get(licenseType, null), since both end with the legacy tier.
     */
    public static EntitlementInfo get(@NotNull LicenseType licenseType) {
        return new EntitlementInfo(licenseType, LEGACY_PERFORMANCE_TIER);
    }

    public static EntitlementInfo get(@NotNull LicenseType licenseType, @Nullable String performanceTier) {
        return new EntitlementInfo(licenseType, performanceTier);
    }
}

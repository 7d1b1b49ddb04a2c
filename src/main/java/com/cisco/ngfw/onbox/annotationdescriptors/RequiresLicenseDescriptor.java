/*
 * Produces a short text for a RequiresLicense annotation by reporting the first license flag that
 * is set, checked in a fixed order. getAnnotationClass names the annotation type that describe
 * accepts.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import com.cisco.ngfw.onbox.annotations.RequiresLicense;

import java.lang.annotation.Annotation;

/**
 * A human-readable descriptor of LicenseEnforcement.
 */
public class RequiresLicenseDescriptor implements Descriptor {
    private static final Class<? extends Annotation> ANNOTATION_CLASS = RequiresLicense.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        String description = null;
        // Any other annotation type, and null as well, fails with a ClassCastException before any
        // flag is read.
        if (!(annotation instanceof RequiresLicense)) {
            throw new ClassCastException();
        }
        RequiresLicense license = (RequiresLicense) annotation;
        // Only one flag is reported. With both needsThreat and needsMalware set, the result is
        // "requires malware license" because malware is tested first. With no flag set, null is
        // returned even if requiredTypes or alternateName are given.
        if (license.hasRAVPNFeature()) {
            description = "requires RAVPN license";
        } else if (license.needsCryptoCompliance()) {
            description = "requires crypto compliance";
        } else if (license.needsMalware()) {
            description = "requires malware license";
        } else if (license.needsThreat()) {
            description = "requires threat license";
        } else if (license.needsURLFilter()) {
            description = "requires URL license";
        }
        return description;
    }

}

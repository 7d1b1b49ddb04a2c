/*
 * Holds the shared cap on enabled IKE policies and a static check against it.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;

import java.util.Collection;

public class IkePolicyValidator {
    public static final int ENABLED_POLICIES_LIMIT = 20;

    private IkePolicyValidator() {
    }

    public static boolean areTooManyEnabled(Collection<? extends IkePolicyBase> policies) {
        // Uses >=, so a count of exactly 20 already counts as too many.
        return policies.size() >= ENABLED_POLICIES_LIMIT;
    }
}

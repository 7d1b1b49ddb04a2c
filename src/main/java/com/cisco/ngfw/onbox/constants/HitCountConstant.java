/*
 * Holds a single constant; the class is final and its only constructor is private, so it is never
 * instantiated or extended.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * Constants of the rule hit counts.
 */
public final class HitCountConstant {

    /**
     * Rule id (and uuid) under which the hit counts of the access policy's default action stand.
     */
    public static final Long DEFAULT_ACTION_RULE_ID = 1L;

    private HitCountConstant() {
    }
}

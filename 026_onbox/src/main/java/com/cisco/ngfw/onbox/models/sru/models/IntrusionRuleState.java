/*
 * Rule states with numeric codes 0, 1 and 2, looked up by code through get or by constant name
 * through getByName.
 */
package com.cisco.ngfw.onbox.models.sru.models;

public enum IntrusionRuleState {
    DISABLED("0"),
    ALERT("1"),
    DROP("2");

    private final String value;

    /**
     * Unboxing in the switch throws NullPointerException on null, and codes outside 0 to 2 return
     * null.
     */
    public static IntrusionRuleState get(Integer value) {
        switch (value) {
            case 0: return DISABLED;
            case 1: return ALERT;
            case 2: return DROP;
            default: return null;
        }
    }

    /**
     * The match is case-sensitive, so alert returns null, and a null name throws
     * NullPointerException.
     */
    public static IntrusionRuleState getByName(String name) {
        switch (name) {
            case "DISABLED": return DISABLED;
            case "ALERT": return ALERT;
            case "DROP": return DROP;
            default: return null;
        }
    }

    IntrusionRuleState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

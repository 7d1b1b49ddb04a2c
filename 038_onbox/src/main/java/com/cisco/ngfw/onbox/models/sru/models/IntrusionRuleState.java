/*
 * Maps intrusion rule states between the integer codes 0 to 2, upper-case names and string values;
 * both lookups return null for anything they do not recognise.
 */
package com.cisco.ngfw.onbox.models.sru.models;

public enum IntrusionRuleState {
    DISABLED("0"),
    ALERT("1"),
    DROP("2");

    private final String value;

    /**
     * Switching on a null Integer unboxes it and throws NullPointerException, so the code must not
     * be null.
     */
    public static IntrusionRuleState get(Integer value) {
        switch (value) {
            case 0:
                return DISABLED;
            case 1:
                return ALERT;
            case 2:
                return DROP;
            default:
                return null;
        }
    }

    public static IntrusionRuleState getByName(String name) {
        switch (name) {
            case "DISABLED":
                return DISABLED;
            case "ALERT":
                return ALERT;
            case "DROP":
            // BLOCK is an alias and resolves to DROP.
            case "BLOCK":
                return DROP;
            default:
                return null;
        }
    }

    IntrusionRuleState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

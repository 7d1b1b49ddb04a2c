/*
 * Three intrusion rule states, each carrying a numeric string code, with lookups by integer code
 * and by name, including aliases.
 */
package com.cisco.ngfw.onbox.models.sru.models;

public enum IntrusionRuleState {
    DISABLED("0"),
    ALERT("1"),
    DROP("2");   // Block is an alias of DROP

    private final String value;

    /**
     * Maps 0, 1 and 2 to their states and any other integer, such as 3, to null. A null argument
     * throws NullPointerException when it is unboxed for the switch.
     */
    public static IntrusionRuleState get(Integer value) {
        switch(value) {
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

    /**
     * Matching is case-sensitive, so "alert" returns null. A null name throws NullPointerException
     * in the string switch.
     */
    public static IntrusionRuleState getByName(String name) {
        /* REWRITE maps to ALERT and BLOCK maps to DROP. */
        switch(name) {
            case "DISABLED":
                return DISABLED;
            case "ALERT":
            case "REWRITE":
                return ALERT;
            case "BLOCK":
            case "DROP":
                return DROP;
            default:
                return null;
        }
    }

    IntrusionRuleState(String value) {
        this.value = value;
    }

    /**
     * Returns the string form of the code, for example "2" for DROP; get takes the same code as an
     * Integer.
     */
    public String getValue() {
        return value;
    }
}

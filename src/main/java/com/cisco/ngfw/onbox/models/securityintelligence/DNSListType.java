/*
 * Fixes four DNS list kinds, each tied to a constant integer that getValue returns.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

public enum DNSListType {
    CATEGORY(101),
    GLOBAL_WHITE_LIST(5),
    GLOBAL_BLACK_LIST(6),
    FEED(2);

    private final int value;

    DNSListType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}

/*
 * Names the two hardware bypass interface pairs. Each constant holds a display string with a
 * space, such as "GigabitEthernet 1/1-1/2", and the two member interface names without a space.
 * getEnum turns the display string back into a constant.
 */
package com.cisco.ngfw.onbox.models.enums;

import java.util.Arrays;
import java.util.List;

public enum HardwareBypassPair {
    INTERFACEPAIR1_2("GigabitEthernet 1/1-1/2", Arrays.asList("GigabitEthernet1/1", "GigabitEthernet1/2")),
    INTERFACEPAIR3_4("GigabitEthernet 1/3-1/4", Arrays.asList("GigabitEthernet1/3", "GigabitEthernet1/4"));

    /**
     * The first argument, the display string, is stored in bypassPair, and the list is stored in
     * interfacePair, so each parameter name matches the other field. Arrays.asList gives
     * fixed-size lists, so adding to or removing from a returned list throws.
     */
    HardwareBypassPair(String interfacePair, List<String> interfacePairs) {
        bypassPair = interfacePair;
        this.interfacePair = interfacePairs;
    }

    private String       bypassPair;
    private List<String> interfacePair;

    public String getBypassPair() {
        return bypassPair;
    }

    public void setBypassPair(String bypassPair) {
        this.bypassPair = bypassPair;
    }

    public List<String> getInterfacePair() {
        return interfacePair;
    }

    public void setInterfacePair(List<String> interfacePair) {
        this.interfacePair = interfacePair;
    }

    /**
     * Matches on the display string and ignores case, so "gigabitethernet 1/3-1/4" gives
     * INTERFACEPAIR3_4. A bare interface name such as "GigabitEthernet1/3", an unknown string or
     * null gives null.
     */
    public static HardwareBypassPair getEnum(String text) {
        for (HardwareBypassPair bypassPair : values()) {
            if (bypassPair.getBypassPair().equalsIgnoreCase(text)) {
                return bypassPair;
            }
        }
        return null;
    }

}

/*
 * Duplex modes, each pairing a priority with the text label used to parse configuration values.
 * getBestDuplexType picks the mode with the lowest priority from a list of capabilities.
 * getInterfaceDuplexType maps a label back to its constant.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum InterfaceDuplexType {
    /**
     * A lower priority is preferred: AUTO 1, FULL 2, HALF 3, IGNORE 99. Declaration order differs
     * from priority order.
     */
    AUTO(1, "Auto-Duplex"), 
    HALF(3, "Half-Duplex"), 
    FULL(2, "Full-Duplex"), 
    IGNORE(99, "Ignore");

    private Integer priority;
    private String value;

    InterfaceDuplexType(Integer priority, String linaText) {
        this.priority = priority;
        this.value = linaText;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Sorts the caller's list in place, so the list must be modifiable and is left reordered. For
     * example [HALF, FULL, AUTO] returns AUTO, and [HALF, FULL] returns FULL. An empty list throws
     * IndexOutOfBoundsException.
     */
    public static InterfaceDuplexType getBestDuplexType(List<InterfaceDuplexType> duplexCaps) {
        
        Collections.sort(duplexCaps, new Comparator<InterfaceDuplexType>() {
            @Override
            public int compare(InterfaceDuplexType type1, InterfaceDuplexType type2) {
                return type1.getPriority() - type2.getPriority();
            }
        });

        return duplexCaps.get(0);
    }

    /**
     * Exact, case-sensitive match on the label: "Full-Duplex" gives FULL, while "full-duplex",
     * null or an unknown text gives null.
     */
    public static InterfaceDuplexType getInterfaceDuplexType(String duplexValue) {
        for (InterfaceDuplexType type : InterfaceDuplexType.values()) {
            if (type.value.equals(duplexValue)) {
                return type;
            }
        }
        return null;
    }
}

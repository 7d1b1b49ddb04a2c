/*
 * Maps each brand constant to a lowercase string and back; the static block fills LOOKUP from
 * values() once at class load.
 */
package com.cisco.ngfw.onbox.apiviewer.components;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum Brand {
    CISCO("cisco"),
    INSPUR("inspur"),
    EXAMPLE("example");

    private static final Map<String,Brand> LOOKUP = new HashMap<String,Brand>();

    static{
        Arrays.stream(Brand.values()).forEach(
                e -> LOOKUP.put(e.value, e)
        );
    }

    private String value;

    Brand(String s) {
        this.value = s;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact, so any other string, including different case such as "Cisco", yields
     * null.
     */
    public static Brand getBrand(String s){
        return LOOKUP.get(s);
    }
}

/*
 * Pairs the single locale constant with its tag string and resolves a tag back to it through a map
 * filled at class load.
 */
package com.cisco.ngfw.onbox.apiviewer.components;

import java.util.HashMap;
import java.util.Map;

public enum Locale {

    EN_US("en-us");
    private String value;
    private static final Map<String,Locale> LOOKUP = new HashMap<String,Locale>();

    static{
        for (Locale d: Locale.values()){
            LOOKUP.put(d.value, d);
        }
    }

    Locale(String s) {
        this.value = s;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact; any other string, such as "EN-US", returns null.
     */
    public static Locale getLocale(String s){
        return LOOKUP.get(s);
    }

}

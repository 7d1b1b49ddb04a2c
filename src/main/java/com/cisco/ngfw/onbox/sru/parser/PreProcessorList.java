/*
 * Maps an option name to the preprocessor names it requires; RuleOptionsParser fills it and
 * RuleParser reads it.
 */
package com.cisco.ngfw.onbox.sru.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreProcessorList {
    private Map<String, List<String>> valuesMap;

    public PreProcessorList() {
        this.valuesMap = new HashMap<>();
    }

    /**
     * Appends, keeping duplicates and insertion order; get returns null for a key never added.
     */
    public void addKey(String key, String value) {
        List<String> values = valuesMap.get(key);
        if (null == values) {
            values = new ArrayList<>();
        }
        values.add(value);
        valuesMap.put(key, values);
    }

    public List<String> get(String key) {
        return valuesMap.get(key);
    }
}

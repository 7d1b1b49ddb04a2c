/*
 * Lets subclasses render from a key-to-value map, and wraps a single key and value into a
 * one-entry map for them.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Template {
    abstract String render(final Map<String, String> valueMap);

    public String render(final String singleKey, final String singleValue) {
        Map<String, String> valueMap = new LinkedHashMap<>();
        valueMap.put(singleKey, singleValue);
        return render(valueMap);
    }
}

/*
 * Holds a report's placeholder values and lets a derived report inherit them. It either copies all
 * of them at construction or merges only the keys it has not set.
 */
package com.cisco.smx.ui.report.parse.gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The "params" of a JSON report: names of the descriptor's placeholders and their values.
 */
public class ReportParams {

    private final Map<String, String> params = new HashMap<String, String>();

    public ReportParams() {
    }

    /**
     * A copy of the parent's params, for a report derived from it.
     */
    public ReportParams(ReportParams parent) {
        params.putAll(parent.params);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        // Returns the live map, so changes made through it change these params.
        return params;
    }

    /**
     * Adds the parent's params that this report does not set itself.
     */
    public void mergeParams(ReportParams parent) {
        for (Map.Entry<String, String> e : parent.params.entrySet()) {
            // A report's own values win: with its own a=1 and a parent holding a=2 and b=3, the
            // merge leaves a=1 and b=3.
            if (!params.containsKey(e.getKey())) {
                params.put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}

/*
 * Carries a procedure's output as a string-keyed map, plus an optional error message and node id
 * list, all as public fields; withError sets the error and returns the same object, so it can be
 * chained after a constructor.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapResult {
    /**
     * Only the no-argument constructor keeps this empty map; the other constructors and the setter
     * store whatever map they are given.
     */
    public Map<String, Object> resultMap = new HashMap<>();
    public String error;
    /**
     * Stays null unless the three-argument constructor or setNodeIdSet supplies it.
     */
    public List<Long> nodeIdSet;

    public MapResult() {
    }

    public MapResult(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public MapResult(Map<String, Object> resultMap, List<Long> nodeIdSet) {
        this.resultMap = resultMap;
        this.nodeIdSet = nodeIdSet;
    }

    public MapResult withError(String error) {
        this.error = error;
        return this;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public void setNodeIdSet(List<Long> nodeIdSet) {
        this.nodeIdSet = nodeIdSet;
    }
}

/*
 * Wraps a string-to-string HashMap so a trigger can take it as one typed parameter; the
 * constructor keeps the reference it is given and does not copy the map.
 */
package com.cisco.ngfw.configdispatcher.triggers;

import java.util.HashMap;

/**
 * A string-to-string map given to a trigger as its one typed parameter (a response or error
 * dictionary from Lina, a node id, a file path).
 */
public class HashMapStringWrapper {

    private final HashMap<String, String> map;

    public HashMapStringWrapper(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" rather than throwing when no map was given.
        return String.valueOf(map);
    }
}

/*
 * Persists a per-type UUID-to-name mapping as flat strings of the form "type\tuuid\tname". The add
 * method parses these into caller-owned forward (type→uuid→name) and reverse (type→name→uuid)
 * maps, and the getter uses it with throwaway maps. The setter flattens a nested map back into
 * entries. removeDuplicateEntries parses, prunes and re-flattens through the same pair of methods.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.annotation.Index;

public class ObjectUuidMapDbCache extends DbCacheEntityBase {
    /**
     * Unlike the revision cache, a new instance starts as DEPLOYED.
     */
    @Index
    protected DbCacheState state = DbCacheState.DEPLOYED;

    private List<String> uuidToNameMapEntries = new ArrayList<>();

    public List<String> getUuidToNameMapEntries() {
        return uuidToNameMapEntries;
    }

    public void setUuidToNameMapEntries(List<String> uuidToNameMapEntries) {
        this.uuidToNameMapEntries = uuidToNameMapEntries;
    }

    @Override
    public DbCacheState getState() {
        return state;
    }

    @Override
    public void setState(DbCacheState state) {
        this.state = state;
    }

    // ----
    // Utility methods for this object.
    // ----

    @JsonIgnore
    public boolean isEmpty() {
        return (uuidToNameMapEntries == null || uuidToNameMapEntries.isEmpty() );
    }

    @JsonIgnore
    public Map<String,Map<String,String>> getTypeUuidToNameMap() {
        Map<String,Map<String,String>> map = new HashMap<>();
        Map<String,Map<String,String>> reverseMap = new HashMap<>();
        addToTypeToUuidNameMaps(map, reverseMap);
        return map;
    }

    /**
     * Merges into the caller's maps instead of replacing them, so several caches can fill one
     * shared pair.
     */
    public void addToTypeToUuidNameMaps(Map<String,Map<String,String>> typeToUuidToNameMap,
                                        Map<String,Map<String,String>> typeToNameToUuidReverseMap ) {
        if (uuidToNameMapEntries == null || uuidToNameMapEntries.isEmpty()) {
            return;
        }

        for (String entry : uuidToNameMapEntries) {
            // Each entry must yield three tokens, for type, UUID and name; a missing tab makes the
            // array index fail.
            String[] toks = entry.split("\t");
            String typeName = toks[0];
            String uuid = toks[1];
            String name = toks[2];
            Map<String, String> typeMap = typeToUuidToNameMap.get(typeName);
            Map<String, String> reverseTypeMap = typeToNameToUuidReverseMap.get(typeName);
            if (typeMap == null) {
                typeMap = new HashMap<>();
                typeToUuidToNameMap.put(typeName, typeMap);
            }
            typeMap.put(uuid, name);
            // In the reverse map, two UUIDs with the same name in one type leave only the later
            // UUID.
            if (reverseTypeMap == null) {
                reverseTypeMap = new HashMap<>();
                typeToNameToUuidReverseMap.put(typeName, reverseTypeMap);
            }
            reverseTypeMap.put(name, uuid);
        }
    }

    @JsonIgnore
    public void setTypeUuidToNameMap(Map<String,Map<String,String>> map) {
        if (map == null || map.isEmpty()) {
            uuidToNameMapEntries = new ArrayList<>(0);
            return;
        }
        // A type whose inner map is null or empty writes no entries, so it is gone after a round
        // trip through the getter.
        uuidToNameMapEntries = new ArrayList<>();

        for (String typeName : map.keySet()) {
            Map<String,String> typeMap = map.get(typeName);
            if (typeMap == null || typeMap.isEmpty()) {
                continue;
            }
            for (String uuid : typeMap.keySet()) {
                String name = typeMap.get(uuid);
                String line = typeName + "\t" + uuid + "\t" + name;
                uuidToNameMapEntries.add(line);
            }
        }
    }

    /**
     * Removes from this cache every UUID that the other map lists under the same type, matching by
     * UUID only and ignoring names. For example, this cache holding Net {u1:a, u2:b} and the other
     * holding Net {u1:x} leaves Net {u2:b}.
     */
    public void removeDuplicateEntries(Map<String,Map<String,String>> anotherTypeToUuidToNameMap ) {
        if (anotherTypeToUuidToNameMap == null) {
            return; // nothing to skip
        }
        // This works on a freshly parsed copy, so the entry list changes only at the final setter
        // call.
        Map<String,Map<String,String>> thisMap = this.getTypeUuidToNameMap();
        for (String typeName : anotherTypeToUuidToNameMap.keySet()) {
            Map<String,String> thisUuidMap = thisMap.get(typeName);
            // Types that have no entries here have nothing to prune.
            if (thisUuidMap == null || thisUuidMap.isEmpty()) {
                continue;
            }
            Map<String,String> thatUuidMap = anotherTypeToUuidToNameMap.get(typeName);
            for (String uuid : thatUuidMap.keySet()) {
                thisUuidMap.remove(uuid);
            }
        }
        // Reset the contents of this map using the revised list.
        this.setTypeUuidToNameMap(thisMap);
    }

}

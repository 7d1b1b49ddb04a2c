/*
 * Cache entity mapping numeric rule ids to rule uuids for access, tunnel and SSL rules. Each
 * mapping is stored as a list of "id<TAB>uuid" strings, and the Map getters and setters parse or
 * rebuild those lists on every call. A Map from a getter is therefore a fresh object, and edits
 * persist only once it is passed back to the matching setter, which is the get, edit, set order
 * removeDuplicateEntries follows. State is indexed and starts as DEPLOYED.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.annotation.Index;

public class PolicyRuleIdMapDbCache extends DbCacheEntityBase {
    /**
     * Indexed in the graph store and starts as DEPLOYED.
     */
    @Index
    protected DbCacheState state = DbCacheState.DEPLOYED;
    
    // Each entry of this is a concatenation of perlRuleId and ruleUuid and a tab character between them
    private List<String> accessRuleIdToRuleUuidMapEntries = new ArrayList<>();
    private List<String> tunnelRuleIdToRuleUuidMapEntries = new ArrayList<>();
    private List<String> sslRuleIdToRuleUuidMapEntries = new ArrayList<>();

    public PolicyRuleIdMapDbCache() {
        super();
    }
    
    @Override
    public DbCacheState getState() {
        return state;
    }

    @Override
    public void setState(DbCacheState state) {
        this.state = state;
    }
    
    
    public List<String> getAccessRuleIdToRuleUuidMapEntries() {
        return accessRuleIdToRuleUuidMapEntries;
    }


    public void setAccessRuleIdToRuleUuidMapEntries(List<String> accessRuleIdToRuleUuidMapEntries) {
        this.accessRuleIdToRuleUuidMapEntries = accessRuleIdToRuleUuidMapEntries;
    }


    public List<String> getTunnelRuleIdToRuleUuidMapEntries() {
        return tunnelRuleIdToRuleUuidMapEntries;
    }


    public void setTunnelRuleIdToRuleUuidMapEntries(List<String> tunnelRuleIdToRuleUuidMapEntries) {
        this.tunnelRuleIdToRuleUuidMapEntries = tunnelRuleIdToRuleUuidMapEntries;
    }
    

    @JsonIgnore
    public boolean isEmpty() {
        return (accessRuleIdToRuleUuidMapEntries == null || accessRuleIdToRuleUuidMapEntries.isEmpty()) &&
               (tunnelRuleIdToRuleUuidMapEntries == null || tunnelRuleIdToRuleUuidMapEntries.isEmpty()) &&
               (sslRuleIdToRuleUuidMapEntries == null || sslRuleIdToRuleUuidMapEntries.isEmpty());
    }
    
    /**
     * Parses the stored lines into a new map, e.g. the entry "42<TAB>abc" becomes key 42 with
     * value "abc".
     */
    @JsonIgnore
    public Map<Long, String> getAccessRuleIdToUuidMap() {
        return serializeRuleIdEntries(accessRuleIdToRuleUuidMapEntries);
    }
    
    /**
     * Replaces the whole stored list, and a null or empty map leaves an empty list rather than
     * null.
     */
    @JsonIgnore
    public void setAccessRuleIdToUuidMap(Map<Long, String> map) {
        accessRuleIdToRuleUuidMapEntries = deserializeRuleIdMap(map);
    }
    
    @JsonIgnore
    public Map<Long, String> getTunnelRuleIdToUuidMap() {
        return serializeRuleIdEntries(tunnelRuleIdToRuleUuidMapEntries);
    }

    @JsonIgnore
    public void setTunnelRuleIdToUuidMap(Map<Long, String> map) {
        tunnelRuleIdToRuleUuidMapEntries = deserializeRuleIdMap(map);
    }

    @JsonIgnore
    public Map<Long, String> getSSLRuleIdToUuidMap() {
        return serializeRuleIdEntries(sslRuleIdToRuleUuidMapEntries);
    }
    
    @JsonIgnore
    public void setSSLRuleIdToUuidMap(Map<Long, String> map) {
        sslRuleIdToRuleUuidMapEntries = deserializeRuleIdMap(map);
    }
    
    /**
     * For each non-null argument, drops from this cache every id that the other map contains,
     * whatever its uuid, and writes the result back. For example, this {1:a, 2:b} against other
     * {2:x} leaves {1:a}. A null argument leaves that rule kind untouched.
     */
    public void removeDuplicateEntries(Map<Long, String> anotherAccessRuleIdMap, 
            Map<Long, String> anotherTunnelRuleIdMap, Map<Long, String> anotherSSLRuleIdMap) {
        if (anotherAccessRuleIdMap != null) {
            Map<Long, String> thisAccessRuleIdMap = getAccessRuleIdToUuidMap();
            removeDuplicateEntriesFromMap(thisAccessRuleIdMap, anotherAccessRuleIdMap);
            setAccessRuleIdToUuidMap(thisAccessRuleIdMap);
        }
        
        if (anotherTunnelRuleIdMap != null) {
            Map<Long, String> thisTunnelRuleIdMap = getTunnelRuleIdToUuidMap();
            removeDuplicateEntriesFromMap(thisTunnelRuleIdMap, anotherTunnelRuleIdMap);
            setTunnelRuleIdToUuidMap(thisTunnelRuleIdMap);
        }

        if (anotherSSLRuleIdMap != null) {
            Map<Long, String> thisSSLRuleIdMap = getSSLRuleIdToUuidMap();
            removeDuplicateEntriesFromMap(thisSSLRuleIdMap, anotherSSLRuleIdMap);
            setSSLRuleIdToUuidMap(thisSSLRuleIdMap);
        }
    }
    
    /**
     * Returns early on a null or empty map of this cache, so thatRuleIdMap is read only when there
     * is something to remove.
     */
    private void removeDuplicateEntriesFromMap(Map<Long, String> thisRuleIdMap, Map<Long, String> thatRuleIdMap) {
        if (thisRuleIdMap == null || thisRuleIdMap.isEmpty()) {
            return;
        }
        
        for (Long ruleId : thatRuleIdMap.keySet()) {
            thisRuleIdMap.remove(ruleId);
        }
    }
    
    /**
     * Splits each entry on tabs, parses the first token as the Long id and takes the second as the
     * uuid. An entry without a tab throws ArrayIndexOutOfBoundsException, and a non-numeric id
     * throws NumberFormatException. If an id appears twice, the later entry wins.
     */
    private Map<Long, String> serializeRuleIdEntries(List<String> ruleIdEntries) {
        Map<Long, String> map = new HashMap<>();
        if (ruleIdEntries == null || ruleIdEntries.isEmpty()) {
            return map;
        }
        
        for (String entry : ruleIdEntries) {
            String[] toks = entry.split("\t");
            map.put(new Long(toks[0]), toks[1]);
        }
        
        return map;
    }

    /**
     * Lines follow the map's key iteration order, and a null uuid becomes the text "null", which
     * parsing later reads back as the uuid "null".
     */
    private List<String> deserializeRuleIdMap(Map<Long, String> ruleIdToUuidMap) {
        if (ruleIdToUuidMap == null || ruleIdToUuidMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        
        List<String> ruleIdEntries = new ArrayList<>(ruleIdToUuidMap.size());
        for (Long ruleId : ruleIdToUuidMap.keySet()) {
            String line = ruleId + "\t" + ruleIdToUuidMap.get(ruleId);
            ruleIdEntries.add(line);
        }
        
        return ruleIdEntries;
    }

    public List<String> getSslRuleIdToRuleUuidMapEntries() {
        return sslRuleIdToRuleUuidMapEntries;
    }

    public void setSslRuleIdToRuleUuidMapEntries(List<String> sslRuleIdToRuleUuidMapEntries) {
        this.sslRuleIdToRuleUuidMapEntries = sslRuleIdToRuleUuidMapEntries;
    }
}

/*
 * Persists a revision-to-UUID mapping as a flat list of strings, each holding a revision and a
 * UUID joined by one tab. getRevisionToUuidMap parses that list into a fresh HashMap, and
 * setRevisionToUuidMap rebuilds the list from a map. The JSON-ignored helpers keep these derived
 * views out of serialized output, so only the raw entry list and state are written.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.annotation.Index;

public class ObjectRevisionDbCache extends DbCacheEntityBase {
    /**
     * The state is indexed so caches can be looked up by state; a new instance starts as
     * DEPLOYING.
     */
    @Index
    protected DbCacheState state = DbCacheState.DEPLOYING;

    private List<String> revisionMapEntries = new ArrayList<>();

    public List<String> getRevisionMapEntries() {
        return revisionMapEntries;
    }

    public void setRevisionMapEntries(List<String> revisionMapEntries) {
        this.revisionMapEntries = revisionMapEntries;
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
        return (revisionMapEntries == null || revisionMapEntries.isEmpty());
    }

    @JsonIgnore
    public Map<String,String> getRevisionToUuidMap() {
        Map<String,String> map = new HashMap<>();
        if (revisionMapEntries == null || revisionMapEntries.isEmpty()) {
            return map;
        }
        for (String entry : revisionMapEntries) {
            // An entry needs a tab followed by a non-empty UUID, or toks[1] is out of bounds,
            // since split drops trailing empty strings. If two entries share a revision, the later
            // one wins.
            String[] toks = entry.split("\t");
            String revision = toks[0];
            String uuid = toks[1];
            map.put(revision, uuid);
        }
        return map;
    }

    @JsonIgnore
    public void setRevisionToUuidMap(Map<String,String> map) {
        if (map == null || map.isEmpty()) {
            revisionMapEntries = new ArrayList<>(0);
            return;
        }
        // The list is replaced rather than appended to; its order follows the map's key order, and
        // a null UUID is written as the text "null".
        revisionMapEntries = new ArrayList<>(map.size());
        for (String revision : map.keySet()) {
            String uuid = map.get(revision);
            String line = revision + "\t" + uuid;
            revisionMapEntries.add(line);
        }
    }
}

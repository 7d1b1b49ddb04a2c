/*
 * Gathers port objects into a named, sorted set, serialized under the JSON key objects. It carries
 * its own system-defined flag because it extends the base class directly rather than
 * GenericPortObject.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

@EOTypeInfo(eoType = "ObjectGroup")
public class PortObjectGroup extends PortObjectBase implements ExportToSqlite{

    /**
     * TreeSet uses natural ordering, so members must be mutually comparable. Two members that
     * compare as equal collapse into one entry.
     */
    @JsonProperty("objects")
    private SortedSet<GenericPortObject> portObjects = new TreeSet<>();

    /**
     * Returns the live set, so adding or removing here changes the group itself.
     */
    public SortedSet<GenericPortObject> getPortObjects() { 
        return portObjects;
    }

    /**
     * Mirrors the flag in GenericPortObject and drives userEditable the same way; a null value
     * would fail on unboxing there.
     */
    private Boolean isSystemDefined = Boolean.FALSE;

    public void setIsSystemDefined(Boolean isSystemDefined) { 
        this.isSystemDefined = isSystemDefined; 
    }

    public Boolean getIsSystemDefined() { 
        return isSystemDefined; 
    }

    @Override 
    public boolean userEditable() { 
        return !isSystemDefined; 
    }

    public void setPortObjects(SortedSet<GenericPortObject> portObjects) {
        this.portObjects = portObjects;
    }

    @Override
    public String toString() {
        return super.toString() + " " + getName();
    }

    /**
     * Answers true for groups, as TCP and UDP objects do; ICMP and protocol objects keep the
     * inherited answer.
     */
    @Override
    public boolean eligibleForLinaOnlyDeployment() {
        return true;
    }
}

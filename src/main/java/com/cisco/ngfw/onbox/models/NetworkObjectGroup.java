/*
 * Models a network object group: a sorted set of member network objects, serialized under the JSON
 * key "objects", plus a system-defined flag that turns off user editing.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

@EOTypeInfo(eoType = "ObjectGroup")
public class NetworkObjectGroup extends NetworkObjectBase implements ExportToSqlite, SecurityIntelligenceNetwork {

    @JsonProperty("objects")
    private SortedSet<NetworkObjectBase> networkObjects = new TreeSet<>();
    /**
     * Defaults to false, so a group stays user-editable until marked system-defined.
     */
    private Boolean isSystemDefined = Boolean.FALSE;

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    /**
     * System-defined groups are read-only; a null flag set through the setter makes this unboxing
     * throw.
     */
    @Override
    public boolean userEditable() {
        return !isSystemDefined;
    }

    public SortedSet<NetworkObjectBase> getNetworkObjects() {
        return networkObjects;
    }

    public void setNetworkObjects(SortedSet<NetworkObjectBase> networkObjects) {
        // Replaces the set by reference; passing null makes the getter return null.
        this.networkObjects = networkObjects;
    }

    @Override
    public boolean eligibleForLinaOnlyDeployment() {
        // Returns true for every group, whatever its members.
        return true;
    }
}

package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

@EOTypeInfo(eoType = "ObjectGroup")
public class NetworkObjectGroup extends NetworkObjectBase implements ExportToSqlite, SecurityIntelligenceNetwork {
    /**
     * Exposed in JSON as "objects". A TreeSet needs members that can be compared, so a member that
     * can't be compared fails on insert; members that compare equal are kept once.
     */
    @JsonProperty("objects")
    private SortedSet<NetworkObjectBase> networkObjects = new TreeSet<>();

    /**
     * Kept apart from NetworkObject's flag, since both classes declare their own.
     */
    private Boolean isSystemDefined = false;

    /**
     * @param isSystemDefined
     *            set if the object is system defined or user defined.
     */
    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    /**
     * @return if the object is system defined(default) or user defined
     */
    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    /**
     * @return true, if object is user editable , false otherwise
     */
    public boolean userEditable(){
        // A null flag makes this throw NullPointerException on unboxing.
        return !isSystemDefined;
    }

    /**
     * @return the networkObjects
     */
    public SortedSet<NetworkObjectBase> getNetworkObjects() {
        // Returns the backing set itself, so changes made by callers change the group.
        return networkObjects;
    }

    /**
     * @param networkObjects
     *            the networkObjects to set
     */
    public void setNetworkObjects(SortedSet<NetworkObjectBase> networkObjects) {
        // Replaces the set as given; a comparator carried by the passed set sets the order of its
        // members.
        this.networkObjects = networkObjects;
    }

    public boolean eligibleForLinaOnlyDeployment() {
        return true;
    }

}

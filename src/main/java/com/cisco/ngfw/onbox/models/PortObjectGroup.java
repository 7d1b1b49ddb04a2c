/*
 * Port-object group, typed as "ObjectGroup" through its annotation, that holds member port objects
 * in a sorted set. It also records whether it is system defined. That flag drives editability, and
 * the group always reports itself as eligible for the deployment mode named by its override.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

@EOTypeInfo(eoType = "ObjectGroup")
public class PortObjectGroup extends PortObjectBase implements ExportToSqlite {

    /**
     * The set is serialized under the JSON name "objects". TreeSet orders members by compareTo, so
     * two members that compare equal are kept once.
     */
    @JsonProperty("objects")
    private SortedSet<GenericPortObject> portObjects = new TreeSet<>();

    public SortedSet<GenericPortObject> getPortObjects() {
        return portObjects;
    }

    private Boolean isSystemDefined = Boolean.FALSE;

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    /**
     * A group is editable only when it is not system defined; a null flag set through the setter
     * would fail here when unboxed.
     */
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

    @Override
    public boolean eligibleForLinaOnlyDeployment() {
        return true;
    }
}

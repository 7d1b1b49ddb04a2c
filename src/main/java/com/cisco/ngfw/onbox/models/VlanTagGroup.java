/*
 * Named set of VlanTag objects kept in a TreeSet, so members follow their natural ordering.
 */
package com.cisco.ngfw.onbox.models;

import java.util.SortedSet;
import java.util.TreeSet;

public class VlanTagGroup extends VlanTagBase {

    /**
     * Starts as an empty set, so the getter returns non-null until setVlanTags replaces it.
     */
    private SortedSet<VlanTag> vlanTags = new TreeSet<>();

    public VlanTagGroup() {

    }

    public SortedSet<VlanTag> getVlanTags() {
        return vlanTags;
    }

    public void setVlanTags(SortedSet<VlanTag> vlanTags) {
        this.vlanTags = vlanTags;
    }
}

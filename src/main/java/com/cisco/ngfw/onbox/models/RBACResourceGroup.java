/*
 * Groups resources, single ones or other groups, in a set kept sorted by the base class order of
 * name then uuid.
 */
package com.cisco.ngfw.onbox.models;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Model of the RBACResourceGroup
 */
public class RBACResourceGroup extends RBACResourceBase {

    private SortedSet<RBACResourceBase> resources = new TreeSet<>();

    public SortedSet<RBACResourceBase> getResources() {
        return resources;
    }

    public void setResources(SortedSet<RBACResourceBase> resources) {
        this.resources = resources;
    }

    /**
     * An entry that compares equal to a held one by name and uuid is not added again.
     */
    public void addResource(RBACResourceBase rbacResourceBase) {
        this.resources.add(rbacResourceBase);
    }

}

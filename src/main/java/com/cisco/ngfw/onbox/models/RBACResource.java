/*
 * RBAC resource holding a set of URL strings and a list of other resources it depends on, each
 * exposed through plain accessors.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RBACResource extends RBACResourceBase {

    /**
     * The default TreeSet keeps URLs sorted and unique, but setUrls replaces it with whatever set
     * the caller passes in.
     */
    Set<String> urls = new TreeSet<>();
    List<RBACResourceBase> dependentResources = new ArrayList<>();

    public List<RBACResourceBase> getDependentResources() {
        return dependentResources;
    }

    public void setDependentResources(List<RBACResourceBase> dependentResources) {
        this.dependentResources = dependentResources;
    }

    public Set<String> getUrls() {
        return urls;
    }

    public void setUrls(Set<String> url) {
        this.urls = url;
    }
}

/*
 * Describes one access-control resource as a named node with the URLs it covers, the resources it
 * depends on and a read-only entity type name. The name and the sort order come from the base
 * class.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.springframework.data.annotation.ReadOnlyProperty;

/**
 * Model of the RBACResource.
 */
public class RBACResource extends RBACResourceBase {

    /**
     * Starts as an empty TreeSet, so URLs stay sorted and duplicates collapse. setUrls replaces
     * the instance, so that holds afterwards only if the caller passes such a set.
     */
    Set<String> urls = new TreeSet<>();
    /**
     * A list, so it keeps the caller's order and any duplicates. The getter returns this live
     * list.
     */
    List<RBACResourceBase> dependentResources = new ArrayList<>();

    /**
     * Defaults to an empty string rather than null. Validation rejects semicolons and HTML.
     */
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String entityTypeName = "";

    public RBACResource() {
    }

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

    public String getEntityTypeName() {
        return entityTypeName;
    }

    public void setEntityTypeName(String entityTypeName) {
        this.entityTypeName = entityTypeName;
    }
}

/*
 * A plain holder of a resource name, its entity type name and its url set, each with a getter and
 * setter.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Set;

/**
 * A resource of the application context with its entity type and the urls it serves.
 */
public class FeatureCapabilitiesResource {

    private String name;

    /**
     * The entity type is held by name, not as a class.
     */
    private String entityTypeName;

    /**
     * A set, so each url appears once; null until set.
     */
    private Set<String> urls;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }

    public void setEntityTypeName(String entityTypeName) {
        this.entityTypeName = entityTypeName;
    }

    public Set<String> getUrls() {
        return urls;
    }

    public void setUrls(Set<String> urls) {
        this.urls = urls;
    }
}

/*
 * Nested value that pairs a sorted set of URL objects with a list of URL category matchers; both
 * start as empty collections.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.RequiresLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class can be used for any of the place where filter by url or urlCategory
 * can be specified
 * 
 */
public class EmbeddedURLFilter extends NestedEntity {
    private SortedSet<URLObjectBase> urlObjects = new TreeSet<>();

    /**
     * Marked as needing a URL-filter license, tied to AccessRule and shown under the given display
     * name.
     */
    @RequiresLicense(needsURLFilter = true, nestedEntityFor = AccessRule.class, alternateName = "Filtering by URL Category")
    private List<URLCategoryMatcher> urlCategories = new ArrayList<>();

    /**
     * Stores both arguments through the setters as given, so passing null replaces the empty
     * default with null.
     */
    public EmbeddedURLFilter(SortedSet<URLObjectBase> urlObjects,
            List<URLCategoryMatcher> urlCategories) {
        setUrlObjects(urlObjects);
        setUrlCategories(urlCategories);
    }

    /**
     * Leaves both collections at their empty defaults.
     */
    public EmbeddedURLFilter() {

    }

    public SortedSet<URLObjectBase> getUrlObjects() {
        return urlObjects;
    }

    public void setUrlObjects(SortedSet<URLObjectBase> urlObjects) {
        this.urlObjects = urlObjects;
    }

    public List<URLCategoryMatcher> getUrlCategories() {
        return urlCategories;
    }

    public void setUrlCategories(List<URLCategoryMatcher> urlCategories) {
        this.urlCategories = urlCategories;
    }
}

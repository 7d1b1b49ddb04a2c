/*
 * Adds to the inherited rule entry a list of URL categories, each paired with its reputation.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * The URL objects, URL groups and URL categories (with their reputation) of a rule.
 */
public class UrlEntry extends DefaultEntry {

    /**
     * Starts as an empty list rather than null; the setter swaps in the caller's list as it is.
     */
    private List<CatRep> categories = new ArrayList<>();

    public List<CatRep> getCategories() {
        return categories;
    }

    public void setCategories(List<CatRep> categories) {
        this.categories = categories;
    }
}

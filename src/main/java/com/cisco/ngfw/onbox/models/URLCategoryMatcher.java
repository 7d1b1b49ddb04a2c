/*
 * Pairs one URL category with one URL reputation, plus an includeUnknownUrlReputation flag.
 * Nothing here constrains the two references, so either may be null.
 */
package com.cisco.ngfw.onbox.models;

public class URLCategoryMatcher extends NestedEntity {
    private URLCategory urlCategory;
    private URLReputation urlReputation;
    /**
     * Defaults to true until setIncludeUnknownUrlReputation changes it. The getter uses the get
     * prefix rather than is.
     */
    private boolean includeUnknownUrlReputation = true;

    public boolean getIncludeUnknownUrlReputation() {
        return includeUnknownUrlReputation;
    }

    public void setIncludeUnknownUrlReputation(boolean includeUnknownUrlReputation) {
        this.includeUnknownUrlReputation = includeUnknownUrlReputation;
    }

    public URLCategory getUrlCategory() {
        return urlCategory;
    }

    public void setUrlCategory(URLCategory urlCategory) {
        this.urlCategory = urlCategory;
    }

    public URLReputation getUrlReputation() {
        return urlReputation;
    }

    public void setUrlReputation(URLReputation urlReputation) {
        this.urlReputation = urlReputation;
    }
}

/*
 * Operational entity holding one timestamp string, lastUpdatedOn, stored and returned as given
 * with no parsing or format check.
 */
package com.cisco.ngfw.onbox.models;

/**
 * URL category information.
 */
public class UrlCategoryInfo extends OperationalEntity {
    private String lastUpdatedOn;

    public String getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(String lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }
}

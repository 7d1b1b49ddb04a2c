/*
 * Lookup contract keyed by application id, with one accessor per attribute; risk and productivity
 * come back as Integer indexes.
 */
package com.cisco.sensor.eventing.fields.cache;

/**
 * Name, risk, productivity, categories and tags of the applications for the application ids
 * events carry.
 */
public interface NgfwApplicationInfoCacheIntf {

    String getApplicationNameFromAppId(Long appId);

    Integer getRiskIndexFromAppId(Long appId);

    Integer getProductivityIndexFromAppId(Long appId);

    String getApplicationCategoriesFromAppId(Long appId);

    String getApplicationTagsFromAppId(Long appId);
}

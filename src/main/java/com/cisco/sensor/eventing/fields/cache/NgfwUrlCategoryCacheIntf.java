/*
 * One accessor that returns the whole id-to-name map at once.
 */
package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

/**
 * Names of the URL categories for the category ids events carry.
 */
public interface NgfwUrlCategoryCacheIntf {

    HashMap<Integer, String> getUrlCategoryMap();
}

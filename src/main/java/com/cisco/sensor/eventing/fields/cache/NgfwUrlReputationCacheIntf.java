/*
 * Two routes to the same level names: by a level index or by a raw score.
 */
package com.cisco.sensor.eventing.fields.cache;

/**
 * Names of the URL reputation levels for the indexes and scores events carry.
 */
public interface NgfwUrlReputationCacheIntf {

    String getURLReputationNameFromIndex(Integer index);

    String getURLReputationNameFromScore(Integer score);
}

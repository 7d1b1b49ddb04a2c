package com.cisco.ngfw.onbox.backend.pjb.models;

/**
 *  Model class to extend the {@link PerlObjectData} and passed as input/result for the syncers
 *
 */
public class FirepowerAnalyticsData implements PerlObjectData {
}

package com.cisco.ngfw.onbox.models.securityintelligence;

/**
 * Model class for a Security Intelligence URL Feed object.
 */
public class URLFeed extends FeedObject implements SecurityIntelligenceURL {

}

package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;

/**
 * Model class for a Security Intelligence Network Feed object.
 */
public class NetworkFeed extends FeedObject implements SecurityIntelligenceNetwork {

}

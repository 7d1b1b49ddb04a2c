package com.cisco.ngfw.onbox.models.securityintelligence;

/**
 * Model class for the internal, system created Security Intelligence Feed object.
 */
public class SystemFeedObject extends FeedObjectBase {

}

/*
 * Binds the feed object base validator to SystemFeedObject without adding any members of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.SystemFeedObject;

public class SystemFeedObjectValidator extends FeedObjectBaseValidator<SystemFeedObject> {
}

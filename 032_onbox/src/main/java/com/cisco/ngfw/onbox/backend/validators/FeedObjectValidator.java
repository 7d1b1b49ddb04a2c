/*
 * Binds the feed-object base validation to FeedObject, whatever its own T is.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

public class FeedObjectValidator<T extends FeedObject> extends FeedObjectBaseValidator<FeedObject> {
}

/*
 * Spring component that validates URLFeed objects only through inherited FeedObjectValidator
 * behaviour.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;

import org.springframework.stereotype.Component;

@Component
public class URLFeedValidator extends FeedObjectValidator<URLFeed> {
}

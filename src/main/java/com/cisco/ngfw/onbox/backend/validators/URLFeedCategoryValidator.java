/*
 * Validates URL feed categories entirely through FeedCategoryBaseValidator and adds no rules.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;

import org.springframework.stereotype.Component;

@Component
public class URLFeedCategoryValidator extends FeedCategoryBaseValidator<URLFeedCategory> {
}

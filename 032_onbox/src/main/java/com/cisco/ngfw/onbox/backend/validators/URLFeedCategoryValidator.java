/*
 * Spring component that validates NetworkFeedCategory objects only through inherited
 * FeedCategoryBaseValidator behaviour.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;

import org.springframework.stereotype.Component;

@Component
public class URLFeedCategoryValidator extends FeedCategoryBaseValidator<NetworkFeedCategory> {
}

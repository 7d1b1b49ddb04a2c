package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;

import org.springframework.stereotype.Component;

/**
 * Validator for NetworkFeedCategory.
 */
@Component
public class NetworkFeedCategoryValidator extends FeedCategoryBaseValidator<NetworkFeedCategory> {
}

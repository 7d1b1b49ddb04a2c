package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeedCategory;

import org.springframework.stereotype.Component;

/**
 * Validator for DomainNameFeedCategory.
 */
@Component
public class DomainNameFeedCategoryValidator extends FeedCategoryBaseValidator<DomainNameFeedCategory> {
}

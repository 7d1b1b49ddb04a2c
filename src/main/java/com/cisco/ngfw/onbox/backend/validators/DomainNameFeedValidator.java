/*
 * Validates domain name feeds with the shared feed checks (duplicate name, checksum URL for
 * five-minute updates) and adds no rules of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for DomainNameFeed.
 */
@Component
public class DomainNameFeedValidator extends FeedObjectValidator<DomainNameFeed> {
    @Autowired
    public DomainNameFeedValidator(CommonRules commonRules){
        super(commonRules);
    }
}

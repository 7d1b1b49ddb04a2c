/*
 * Validates network feeds with the shared feed checks (duplicate name, checksum URL for
 * five-minute updates) and adds no rules of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for NetworkFeed.
 */
@Component
public class NetworkFeedValidator extends FeedObjectValidator<NetworkFeed> {
    @Autowired
    public NetworkFeedValidator(CommonRules commonRules) {
        super(commonRules);
    }
}

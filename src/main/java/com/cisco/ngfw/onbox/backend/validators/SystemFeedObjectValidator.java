/*
 * Spring component that validates system feed objects with FeedObjectBaseValidator's rules alone,
 * passing the injected CommonRules to the parent constructor.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.models.securityintelligence.SystemFeedObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemFeedObjectValidator extends FeedObjectBaseValidator<SystemFeedObject> {

    @Autowired
    public SystemFeedObjectValidator(CommonRules commonRules) {
        super(commonRules);
    }
}

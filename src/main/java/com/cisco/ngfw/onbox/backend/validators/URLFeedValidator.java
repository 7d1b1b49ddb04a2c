/*
 * Validates URL feeds with FeedObjectValidator's rules alone, passing the Spring-injected
 * CommonRules to the parent constructor and adding no checks of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLFeedValidator extends FeedObjectValidator<URLFeed> {

    @Autowired
    public URLFeedValidator(CommonRules commonRules) {
        super(commonRules);
    }

}

/*
 * Exposes the inherited FeedObjectValidator rules for NetworkFeed entities as a Spring component.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;

import org.springframework.stereotype.Component;

@Component
public class NetworkFeedValidator extends FeedObjectValidator<NetworkFeed> {
}

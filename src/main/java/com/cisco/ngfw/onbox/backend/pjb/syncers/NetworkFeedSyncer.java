/*
 * Custom network feed syncer. Prototype scope gives each injection its own instance, because the
 * syncer keeps the wrapper and post parameters of a single object in fields.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A custom network feed, sent to the box as its IP list object (the type of the network feed
 * categories).
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NetworkFeedSyncer extends CustomFeedSyncer<NetworkFeed> {

    public NetworkFeedSyncer() {
        super("IPListObject");
    }
}

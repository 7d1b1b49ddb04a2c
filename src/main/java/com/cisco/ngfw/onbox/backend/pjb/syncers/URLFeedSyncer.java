/*
 * Custom URL feed syncer. Prototype scope gives each injection its own instance, because the
 * syncer keeps one object's wrapper and post parameters in fields.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A custom URL feed, sent to the box as its URL list object (the type of the URL feed categories).
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class URLFeedSyncer extends CustomFeedSyncer<URLFeed> {

    public URLFeedSyncer() {
        super("URLListObject");
    }
}

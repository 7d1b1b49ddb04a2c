/*
 * Loads the stored URL feed for a given UUID for the inherited feed-object handling. The caller's
 * repository param is passed through unchanged, and all other behaviour is inherited.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;

import org.springframework.stereotype.Component;

@Component
public class URLFeedDbEventHandler extends FeedObjectDbEventHandler<URLFeed> {

    @Override
    public FeedObjectBase getFeedObjectBaseFromDB(String uuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(URLFeed.class, uuid, repositoryParam);
    }
}

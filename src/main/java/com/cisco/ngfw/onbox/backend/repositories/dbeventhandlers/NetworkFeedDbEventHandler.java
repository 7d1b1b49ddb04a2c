/*
 * Loads a stored NetworkFeed by UUID, using the inherited configurationEntityRepository, for the
 * shared feed-object handling in FeedObjectDbEventHandler.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;

import org.springframework.stereotype.Component;

@Component
public class NetworkFeedDbEventHandler extends FeedObjectDbEventHandler<NetworkFeed> {

    @Override
    public FeedObjectBase getFeedObjectBaseFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(NetworkFeed.class, entityUuid, repositoryParam);
    }
}

/*
 * Supplies the inherited feed-object handling with the stored system feed object for a given UUID.
 * Only this lookup is specific to system feeds; all other behaviour comes from the base class.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.SystemFeedObject;

import org.springframework.stereotype.Component;

@Component
public class SystemFeedObjectDbEventHandler extends FeedObjectBaseDbEventHandler<SystemFeedObject> {
    /**
     * gets corresponding object from DB
     */
    @Override
    public FeedObjectBase getFeedObjectBaseFromDB(String entityUuid,
                                                  RepositoryParam repositoryParam) {
        // The caller's repository param is passed through unchanged. The result is typed as the
        // shared feed base class.
        return configurationEntityRepository.getObjectByUuid(SystemFeedObject.class, entityUuid, repositoryParam);
    }
}

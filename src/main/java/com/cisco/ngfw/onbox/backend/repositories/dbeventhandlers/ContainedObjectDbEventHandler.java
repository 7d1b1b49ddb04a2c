/*
 * Callback hooks for a contained entity within its container, chosen by the pair of container and
 * contained classes; both methods default to doing nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collection;

public interface ContainedObjectDbEventHandler<C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> {

    default void beforeContainerDbWriteEvent(
            C containerEntity,
            T containedEntity,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    }

    /**
     * Receives one container together with all its contained entities after a read.
     */
    default void afterContainerDbReadEvent(
            C containerEntity,
            Collection<T> containedEntities,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    }
}

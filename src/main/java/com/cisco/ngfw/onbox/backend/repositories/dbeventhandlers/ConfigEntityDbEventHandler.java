/*
 * Callback hooks for one entity type, run around database writes and after reads; every method
 * defaults to doing nothing, so an implementation overrides only the events it needs.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;

public interface ConfigEntityDbEventHandler<T extends ConfigEntity> {

    default void beforeDbWriteEvent(
            T entity,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    }

    default void afterDbWriteEvent(
            T entity,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    };

    /**
     * When called from ConfigEntityDbEventHandlers, this gets the read entities of one runtime
     * class together.
     */
    default void afterDbReadEvent(
            Collection<T> entities,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    };
}

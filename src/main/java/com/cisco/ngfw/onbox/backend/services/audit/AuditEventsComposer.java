/*
 * Declares the builders that turn an entity create, update or delete into an audit event holding
 * the change details and the request's origin.
 */
package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * Interface for building Events for Audit functionality.
 */
public interface AuditEventsComposer {

    /**
     * Receives the full new entity, because there is no stored state to compare it with yet.
     */
    AuditEntityCreateEvent composeEntityCreateEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                    @NotNull IdEntity entity,
                                                    @NotNull RepositoryParam params);

    /**
     * Callers must handle both a null result and an NGFWApplicationException. The uuid identifies
     * the stored state that the new entity is compared against.
     */
    @Nullable
    AuditEntityUpdateEvent composeEntityUpdateEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                    @NotNull String uuid,
                                                    @NotNull IdEntity newEntity,
                                                    @NotNull RepositoryParam params)
        throws NGFWApplicationException;

    /**
     * Needs only the uuid, because the state being removed is looked up rather than passed in.
     */
    AuditEntityDeleteEvent composeEntityDeleteEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                    @NotNull String uuid,
                                                    @NotNull RepositoryParam params);
}

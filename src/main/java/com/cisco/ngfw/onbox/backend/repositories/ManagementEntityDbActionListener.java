/*
 * Defines optional hooks around repository operations on management entities: the repository calls
 * beforeActionManagement and afterActionManagement with a DbEventParams, and its event type picks
 * which pre- or post- hook runs. Every hook defaults to doing nothing, so an implementer overrides
 * only the ones it needs. The collection form of afterActionManagement sends read results to the
 * collection read hook and fans any other event out to the single-entity dispatch.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

public interface ManagementEntityDbActionListener {

    default <T extends ManagementEntity> void beforeActionManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param,
            final @NotNull DbEventParams dbParams) {
        // A null dbParams throws NullPointerException here before any hook runs. Read events carry
        // no entity, so preReadManagement takes only the class. For CREATE, EDIT and DEL, the
        // matching hook runs only when the entity is non-null. Event types not listed fall to
        // default and do nothing.
        switch (Objects.requireNonNull(dbParams).getDbEventType()) {
            case READ:
            case READ_SINGLE:
            case READ_ALL:
                preReadManagement(entityClass, param, dbParams);
                break;

            case CREATE:
                Optional.ofNullable(entity).ifPresent(e -> preCreateManagement(entityClass, entity, param, dbParams));
                break;

            case EDIT:
                Optional.ofNullable(entity).ifPresent(e -> preUpdateManagement(entityClass, entity, param, dbParams));
                break;

            case DEL:
                Optional.ofNullable(entity).ifPresent(e -> preDeleteManagement(entityClass, entity, param, dbParams));
                break;
            default:
                break;
        }
    }

    default <T extends ManagementEntity> void afterActionManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param,
            final @NotNull DbEventParams dbParams) {
        switch (Objects.requireNonNull(dbParams).getDbEventType()) {
            case READ:
            case READ_SINGLE:
            case READ_ALL:
                // Each case returns early on a null entity. So a lookup that found nothing, such
                // as getObjectByUuid on an unknown uuid, triggers no post-read hook.
                if (entity == null) return;
                postReadManagement(entityClass, entity, param, dbParams);
                break;
            case CREATE:
                if (entity == null) return;
                postCreateManagement(entityClass, entity, param, dbParams);
                break;
            case EDIT:
                if (entity == null) return;
                postUpdateManagement(entityClass, entity, param, dbParams);
                break;
            case DEL:
                if (entity == null) return;
                postDeleteManagement(entityClass, entity, param, dbParams);
                break;
            default:
        }
    }
    
    default <T extends ManagementEntity> void afterActionManagement(final Class<T> entityClass,
            final Collection<T> entities, RepositoryParam param,
            final @NotNull DbEventParams dbParams) {
        Objects.requireNonNull(dbParams);
        // A null collection skips all hooks. For a CREATE event with three entities, the default
        // branch calls the single-entity afterActionManagement three times, giving one
        // postCreateManagement call each; null elements are dropped by that method's null checks.
        Optional.ofNullable(entities).ifPresent(es -> {
                switch (dbParams.getDbEventType()) {
                    case READ:
                    case READ_SINGLE:
                    case READ_ALL:
                        postReadManagement(entityClass, entities, param, dbParams);
                        break;
                    default:
                        es.forEach(e -> afterActionManagement(entityClass, e, param, dbParams));
                        break;
                }
            });
    }

    default <T extends ManagementEntity> void preReadManagement(final Class<T> entityClass, RepositoryParam param,
            DbEventParams dbParams) {}

    default <T extends ManagementEntity> void postReadManagement(final Class<T> entityClass, final T entity,
            RepositoryParam param, DbEventParams dbParams) {}
    
    default <T extends ManagementEntity> void postReadManagement(final Class<T> entityClass, final Collection<T> entities,
            RepositoryParam param, DbEventParams dbParams) {
        // Runs the single-entity postReadManagement on each element. A listener that overrides
        // this method instead can handle a whole read result at once, and then the per-element
        // hook is no longer reached through this path.
        Optional.ofNullable(entities).ifPresent(es -> es.forEach(e -> postReadManagement(entityClass, e, param, dbParams)));
    }


    default <T extends ManagementEntity> void preCreateManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

    default <T extends ManagementEntity> void postCreateManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

    default <T extends ManagementEntity> void preUpdateManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

    default <T extends ManagementEntity> void postUpdateManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

    default <T extends ManagementEntity> void preDeleteManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

    default <T extends ManagementEntity> void postDeleteManagement(final Class<T> entityClass,
            final T entity, RepositoryParam param, DbEventParams dbParams) {}

}

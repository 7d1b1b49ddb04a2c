package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

/**
 * Hooks run around each ConfigEntity CRUD call; every callback defaults to a no-op, so an
 * implementer overrides only the phases it needs.
 */
public interface ConfigEntityDbActionListener
{
    /**
     * Executed before each CRUD action on ConfigEntity.
     * It executes the corresponding preAction callback depending on which operation will be performed on the entity.
     *
     * @param entityClass the type of the entity
     * @param entity the entity, can be null if the operation is on uuid or name
     * @param param the repository param that contains changes to indicate operation-specific options
     * @param dbParams the db event params to indicate the type of operation
     * @param <T> the type of the entity, which needs to be subtype of the ConfigEntity class
     */
    default <T extends ConfigEntity> void beforeActionConfig(Class<T> entityClass, T entity,
                                                             RepositoryParam param, @NotNull DbEventParams dbParams) {
        // Throws at once on null dbParams; an event type not listed here is ignored.
        switch (Objects.requireNonNull(dbParams).getDbEventType()) {
            case READ:
            case READ_SINGLE:
            case READ_ALL:
                // Reads are dispatched even without an entity, since a read may be keyed by uuid
                // or name alone.
                preReadConfig(entityClass, param, dbParams);
                break;
            case CREATE:
                // Write hooks need an entity; when it is null, as for a delete by uuid, the
                // pre-hook is skipped.
                Optional.ofNullable(entity).ifPresent(e -> preCreateConfig(entityClass, e, param, dbParams));
                break;
            case EDIT:
                Optional.ofNullable(entity).ifPresent(e -> preUpdateConfig(entityClass, e, param, dbParams));
                break;
            case DEL:
                Optional.ofNullable(entity).ifPresent(e -> preDeleteConfig(entityClass, e, param, dbParams));
                break;
            default:
                break;
        }
    }

    /**
     * Executed after each CRUD action on the ConfigEntity.
     * It executes the corresponding postAction callback depending on which operation will be performed on the entity.
     * If the entity is null, the callback will be skipped.
     *
     * @param entityClass the type of the entity
     * @param entity the entity
     * @param param the repository param that contains changes to indicate operation-specific options
     * @param dbParams the db event params to indicate the type of operation
     * @param <T> the type of the entity, which needs to be subtype of the ConfigEntity class
     */
    default <T extends ConfigEntity> void afterActionConfig(Class<T> entityClass, T entity,
                                                            RepositoryParam param, @NotNull DbEventParams dbParams) {
        Objects.requireNonNull(dbParams);
        // After-hooks always need an entity; a null result, such as a lookup that found nothing,
        // fires no callback.
        if (entity == null) {
            return;
        }
        switch (dbParams.getDbEventType()) {
            case READ:
            case READ_SINGLE:
            case READ_ALL:
                postReadConfig(entityClass, entity, param, dbParams);
                break;
            case CREATE:
                postCreateConfig(entityClass, entity, param, dbParams);
                break;
            case EDIT:
                postUpdateConfig(entityClass, entity, param, dbParams);
                break;
            case DEL:
                postDeleteConfig(entityClass, entity, param, dbParams);
                break;
            default:
                break;
        }
    }

    /**
     * Executed after each CRUD action on the ConfigEntity.
     * It executes the corresponding postAction callback depending on which operation will be performed on the entity.
     * If the collection is null, the callback will be skipped.
     *
     * @param entityClass the type of the entity
     * @param entities the collection of the entities
     * @param param the repository param that contains changes to indicate operation-specific options
     * @param dbParams the db event params to indicate the type of operation
     * @param <T> the type of the entity, which needs to be subtype of the ConfigEntity class
     */
    default <T extends ConfigEntity> void afterActionConfig(Class<T> entityClass, Collection<T> entities,
                                                            RepositoryParam param, @NotNull DbEventParams dbParams) {
        Objects.requireNonNull(dbParams);
        // A null collection fires nothing; an empty one fires nothing either, because the
        // per-element loop has no elements.
        Optional.ofNullable(entities)
                .ifPresent(es -> {
                    switch (dbParams.getDbEventType()) {
                        case READ:
                        case READ_SINGLE:
                        case READ_ALL:
                            // Reads get the whole collection at once so an override can handle it
                            // as a batch.
                            postReadConfig(entityClass, entities, param, dbParams);
                            break;
                        default:
                            // Writes fall back to the single-entity after-hook, so a null element
                            // inside the collection is skipped.
                            es.forEach(e -> afterActionConfig(entityClass, e, param, dbParams));
                            break;
                    }
                });
    }

    default <T extends ConfigEntity> void preReadConfig(Class<T> entityClass, RepositoryParam param,
                                                        DbEventParams params) {

    }

    default <T extends ConfigEntity> void postReadConfig(Class<T> entityClass, T entity,
                                                         RepositoryParam param, DbEventParams params) {

    }

    /**
     * Default batch read hook calls the single-entity hook for each element, so overriding only
     * the single form still covers batch reads.
     */
    default <T extends ConfigEntity> void postReadConfig(Class<T> entityClass, Collection<T> entities,
                                                         RepositoryParam param, DbEventParams params) {
        Optional.ofNullable(entities).ifPresent(es -> es.forEach(e -> postReadConfig(entityClass, e, param, params)));
    }

    default <T extends ConfigEntity> void preCreateConfig(Class<T> entityClass, T entity,
                                                          RepositoryParam param, DbEventParams params) {

    }

    default <T extends ConfigEntity> void postCreateConfig(Class<T> entityClass, T entity,
                                                           RepositoryParam param, DbEventParams params) {

    }

    default <T extends ConfigEntity> void preUpdateConfig(Class<T> entityClass, T entity,
                                                          RepositoryParam param, DbEventParams params) {

    }

    default <T extends ConfigEntity> void postUpdateConfig(Class<T> entityClass, T entity,
                                                           RepositoryParam param, DbEventParams params) {

    }

    default <T extends ConfigEntity> void preDeleteConfig(Class<T> entityClass, T entity,
                                                          RepositoryParam param, DbEventParams params) {

    }

    default <T extends ConfigEntity> void postDeleteConfig(Class<T> entityClass, T entity,
                                                           RepositoryParam param, DbEventParams params) {
    }
}

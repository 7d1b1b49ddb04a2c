package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Listener hooks around container reads and contained create, edit and delete; every hook is a
 * no-op by default, so implementers override only the events they care about.
 */
public interface ContainerEntityDbActionListener {

    /**
     * Notifies before a contained entity is created, updated or deleted in a container.
     * For reads, it is called before read of container completes
     *
     * @param containerClass  reference to the container type
     * @param containerEntity the container entity
     * @param containedEntity the contained entity
     * @param param           the RepositoryParam
     * @param dbParams        db params
     *
     * @param <T>            container entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void beforeActionContainer(
            final Class<T> containerClass,
            final Optional<T> containerEntity,
            final Optional<S> containedEntity,
            final RepositoryParam param,
            final DbEventParams dbParams) {
        // Any other event type falls to the default branch and is ignored, so a new event type
        // needs a case here before any hook sees it.
        switch (dbParams.getDbEventType()) {
            case READ:
            case READ_ALL:
            case READ_SINGLE:
                this.preReadContainer(containerClass, param, dbParams);
                break;
            // For the three contained events both Optionals must be present; get() throws
            // NoSuchElementException on an empty one. Reads use neither entity and pass only the
            // class.
            case CREATE_CONTAINED:
                this.preSaveContainerAfterCreateContained(containerEntity.get(), containedEntity.get(), param, dbParams);
                break;
            case EDIT_CONTAINED:
                this.preSaveContainerAfterUpdateContained(containerEntity.get(), containedEntity.get(), param, dbParams);
                break;
            case DEL_CONTAINED:
                this.preSaveContainerAfterDeleteContained(containerEntity.get(), containedEntity.get(), param, dbParams);
                break;
            default:
                break;
        }
    }

    /**
     * Notify container entity change back to container.
     *
     * @param containerEntity container entity
     * @param param           the RepositoryParam
     * @param <T>             container entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    afterActionContainer(
            final T containerEntity,
            final S containedEntity,
            final RepositoryParam param,
            final DbEventParams dbParams) {
        // Same dispatch as beforeActionContainer, but the entities are passed directly and may not
        // be wrapped in Optional here.
        switch (dbParams.getDbEventType()) {
        case READ:
        case READ_ALL:
        case READ_SINGLE:
            // A read with one contained entity is widened to a one-element mutable list, so
            // postReadContainer always receives a collection.
            this.postReadContainer(containerEntity, Lists.newArrayList(Collections.singleton(containedEntity)), param,
                    dbParams);
            break;
        case CREATE_CONTAINED:
            this.postSaveContainerAfterCreateContained(containerEntity, containedEntity, param, dbParams);
            break;
        case EDIT_CONTAINED:
            this.postSaveContainerAfterUpdateContained(containerEntity, containedEntity, param, dbParams);
            break;
        case DEL_CONTAINED:
            this.postSaveContainerAfterDeleteContained(containerEntity, containedEntity, param, dbParams);
            break;
        default:
            break;
        }
    }

    /**
     * Collection overload. Reads go to postReadContainer once with the whole collection, while
     * writes fan out to the single-entity overload once per element.
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    afterActionContainer(
            final T containerEntity,
            final Collection<S> containedEntities,
            final RepositoryParam param,
            final DbEventParams dbParams) {
        switch (dbParams.getDbEventType()) {
            case READ:
            case READ_ALL:
            case READ_SINGLE:
                // Lists.newArrayList copies the collection, so a listener can change the list
                // without touching the caller's collection. A null collection throws here, unlike
                // in the write branch below.
                this.postReadContainer(containerEntity, Lists.newArrayList(containedEntities), param, dbParams);
                break;
            case CREATE_CONTAINED:
            case EDIT_CONTAINED:
            case DEL_CONTAINED:
                // A null collection is skipped for writes. Each element triggers its own post-save
                // hook, in iteration order.
                Optional.ofNullable(containedEntities).ifPresent(ces -> ces.forEach(ce -> this
                        .afterActionContainer(containerEntity, ce, param, dbParams)));
                break;
            default:
                break;
        }
    }
    /**
     * Invoked before read of the container completes.
     *
     * @param containerClass the container class
     * @param param          the RepositoryParam
     * @param dbParams       the db Param
     * @param <T>            container entity type
     */
    default <T extends ConfigEntity & ContainerObject> void preReadContainer(
            final Class<T> containerClass,
            final RepositoryParam param,
            final DbEventParams dbParams) {
    }


    /**
     * Invoked before saving container entity after an objected is created
     * become part of the container.
     *
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity.
     * @param param           the RepositoryParam
     * @param dbParams        db params
     * @param <T>             container entity type
     * @param <S>             contained entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    preSaveContainerAfterCreateContained(
            final T containerEntity,
            final S containedEntity,
            final RepositoryParam param,
            final DbEventParams dbParams) {
    }

    /**
     * Invoked before saving container entity after ane object in the container is updated.
     *
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity.
     * @param param           the RepositoryParam
     * @param dbParams        db params
     * @param <T>             container entity type
     * @param <S>             contained entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    preSaveContainerAfterUpdateContained(
            final T containerEntity,
            final S containedEntity,
            final RepositoryParam param,
            final DbEventParams dbParams) {
    }

    /**
     * Invoked before saving container entity after an object within the container is deleted (marked for deletion).
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity deleted.
     * @param param           the RepositoryParam
     * @param dbParams        db params
     * @param <T>             container entity type
     * @param <S>             contained entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    preSaveContainerAfterDeleteContained(
            T containerEntity,
            S containedEntity,
            RepositoryParam param,
            final DbEventParams dbParams) {
    }

    /**
     * Invoked after contained objects are read as part of the container.
     *
     * @param containerEntity container entity
     * @param containedEntity contained entities
     * @param param           The RepositoryParam
     * @param dbParams        The db Params
     * @param <T>             container entity type
     * @param <S>             contained entity type
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void postReadContainer(
        T containerEntity,
        Collection<S> containedEntity,
        RepositoryParam param,
        final DbEventParams dbParams) {
    }

    /**
     * Invoked after new contained object is created in container.
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity created.
     * @param param           the RepositoryParam.
     * @param dbParams        db params
     * @param <T>             container entity type.
     * @param <S>             contained entity type.
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    postSaveContainerAfterCreateContained(
            T containerEntity,
            S containedEntity,
            RepositoryParam param,
            final DbEventParams dbParams) {
    }
    /**
     * Invoked after an object in container is updated.
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity updated.
     * @param param           the RepositoryParam
     * @param dbParams        The db Params
     * @param <T>             container entity type.
     * @param <S>             contained entity type.
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    postSaveContainerAfterUpdateContained(
            T containerEntity,
            S containedEntity,
            RepositoryParam param,
            final DbEventParams dbParams) {
    }

    /**
     * Invoked after an object in container is deleted (marked for deletion).
     *
     * @param containerEntity the container entity.
     * @param containedEntity the contained entity deleted.
     * @param param           the RepositoryParam
     * @param dbParams        The db Params
     * @param <T>             container entity type.
     * @param <S>             contained entity type.
     */
    default <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void
    postSaveContainerAfterDeleteContained(
            T containerEntity,
            S containedEntity,
            RepositoryParam param,
            final DbEventParams dbParams) {
    }

}

package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for containers and the objects held inside them. Writes that take MANDATORY
 * propagation must run inside a transaction that is already open.
 */
public interface ContainerEntityRepository {

    /**
     * Keys used to track paging bookmarks for contained objects; clearBookmarks drops the entries
     * for one contained class.
     */
    String CONTAINED_PAGE_BOOKMARK_UUID = "BookmarkUuid";
    String CONTAINED_PAGE_BOOKMARK_INDEX = "BookmarkIndex";
    /**
     * Value is in milliseconds, so 21000 is 21 seconds. It is used as the WriteLock timeout on the
     * container update methods.
     */
    long DEFAULT_LOCK_TIMEOUT = 21000L; // 21sec write lock timeout

    /**
     * Names of entries passed through RepositoryParam between the container repository and other
     * code, so any change must be made on both sides.
     */
    String FROM_CONTAINER_ENTITY_REPO_PARAM = "fromContainerEntityRepository";
    String CONTAINER_UUID_PARAM = "containerUuid";
    String CONTAINED_UUID_PARAM = "containedUuid";

    /**
     * action listeners
     *
     * @param actionListeners List of contained entity action listeners
     */
    @Autowired(required = false)
    void setActionListeners(List<ContainerEntityDbActionListener> actionListeners);

    /**
     * Optional injection: with no ConfigEntityDbActionListener beans present, Spring leaves the
     * list unset instead of failing startup.
     */
    @Autowired(required = false)
    void setConfigActionListeners(List<ConfigEntityDbActionListener> configActionListeners);

    /**
     * Returns container entity with UUID and its contained entities.
     *
     * @param containerClass container entity class
     * @param uuid           of the entity to be returned
     * @param param          repository params
     * @param <T>            type of entity which are returned
     *
     * @return the entity object. Null if it doesn't exist.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByUuid(
            final Class<T> containerClass,
            final String uuid,
            final RepositoryParam param);

    /**
     * Read-only lookup by name, in the same way getObjectByUuid looks up by UUID.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> T getObjectByName(
            final Class<T> containerClass,
            final String name,
            final RepositoryParam param);

    /**
     * Returns every container of the given class inside a read-only transaction.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(
            final Class<T> containerClass, RepositoryParam param);

    /**
     * Returns the contained entities of the container identified by containerUuid.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
            Class<S> containerClass,
            String containerUuid,
            RepositoryParam param);

    /**
     * Paged, filtered form of getAll. MANDATORY means it throws when no transaction is active, so
     * it cannot be used as an entry point.
     */
    @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
            @NotNull Class<S> containerClass,
            @NotNull String containerUuid,
            @NotNull Collection<String> uuids,
            @NotNull Long skip,
            @NotNull Long limit,
            @NotNull RepositoryParam param);

    /**
     * skip and limit may be null, which presumably means no paging; the container and param must
     * not be null.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> List<T> getContainedObjects(
            @NotNull S containerEntity,
            Long skip,
            Long limit,
            @NotNull RepositoryParam param);

    /**
     * Returns contained at a index given non null index and corresponding container
     *
     * @param containedClass  the contained object type class
     * @param containerEntity instance of container entity
     * @param index           containerIndex of the contained object
     * @param param           The repository param
     * @param <T>             type of the contained
     *
     * @return the contained at the specified index
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>  T getContainedAtIndex(
            Class<T> containedClass,
            @NotNull S containerEntity,
            @NotNull Integer index,
            @NotNull RepositoryParam param);

    /**
     * Creates a new contained in the provided container
     *
     * @param containedClass the contained object type class
     * @param containerUuid the container UUID
     * @param containedEntity the contained to be created
     * @param index position of the contained object in the list
     * @param param The repository param
     * @param <T> type of the contained
     * @param <S> type of container entity
     * @return the newly created contained object with UUID field
     */

    @Transactional(propagation = Propagation.MANDATORY)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T createContained(
            Class<T> containedClass,
            String containerUuid,
            T containedEntity,
            int index,
            RepositoryParam param) throws NGFWApplicationException;

    /**
     * Updates a contained in the container
     *
     * @param containedClass  the contained object type class
     * @param containerUuid   the containing UUID
     * @param containedEntity the contained to be created
     * @param index           of the contained object. No index check if index equals to null
     * @param param           The repository param
     * @param <T>             type of the contained
     * @param <S>             type of container entity
     * @return the updated contained object
     */
    @Transactional(propagation = Propagation.MANDATORY)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateContained(
            Class<T> containedClass,
            String containerUuid,
            T containedEntity,
            Integer index,
            RepositoryParam param) throws NGFWApplicationException;

    /**
     * Applies common changes made to incoming contained object to container object
     *
     * @param containerEntity the container entity
     * @param containedEntity the contained object
     * @param param the repository params
     * @param eventType The DB event
     * @param <C> type of the container
     * @param <T> type of contained
     * @return the container object with applied changes
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterSaveContained(
            C containerEntity,
            T containedEntity,
            RepositoryParam param,
            DbEventParams.DbEventType eventType);

    /**
     *  Updates the container after a contained object is deleted
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterDeleteContained(
            C containerEntity,
            T containedEntity,
            RepositoryParam param);

    /**
     * Updates the container after a collection of contained objects is saved.
     *
     * @param containerEntity the container entity.
     * @param containedEntities the contained entities.
     * @param param The RepositoryParam
     * @param eventType the Db event
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterSaveContained(
            C containerEntity,
            Iterable<T> containedEntities,
            RepositoryParam param,
            DbEventParams.DbEventType eventType);

    /**
     * Delete the contained
     *
     * @param containedClass contained object type class
     * @param containerUuid container's UUID
     * @param containedUuid contained's UUID
     * @param param The repository param
     * @param <T> type of the contained
     * @param <S> type of container entity
     * @return the deleted contained object
     */
    @Transactional(propagation = Propagation.MANDATORY)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T deleteContained(
            @NotNull Class<T> containedClass,
            @NotNull String containerUuid,
            @NotNull String containedUuid,
            @NotNull RepositoryParam param) throws NGFWApplicationException;

    /**
     *  Clears references of containedClass in the bookmark map
     */
    void clearBookmarks(Class<?> containedClass);

    /**
     * Returns a map of the uuid and nodeId of contained objects.
     */
    Map<String, Long> getUuidAndNodeIdOfContainedObjects(RepositoryParam param);

    /**
     * Returns the uuid of the container that holds the given contained object.
     */
    @Transactional(readOnly = true)
    <T extends ConfigEntity & ContainedObject> String getContainerObjectUuid(
            Class<T> containedClass, String containedUuid, RepositoryParam param);

    /**
     * Returns a map of uuids and indices(deployed/implied) of contained entity objects
     * that are present in the given container. The map excludes contained entity objects for which
     * their predecessors have been marked for deletion.
     *
     * @param containerUuid container UUID
     * @param param repository parameters
     *
     * @return a map that contains the ContainedUuid to IndexOfContainedInContainer
    **/
    @Transactional(readOnly = true)
    Map<String, Integer> getDeployingOrDeployedIndicesOfContainedObjects(String containerUuid,
                                                                         RepositoryParam param);

    /**
     * Returns a list of uuids of the deploying/deployed contained objects which are part of the
     * given container. The list contains contained uuids which are to be deployed or are already deployed
     * but are marked for deletion.
     *
     * @param containerUuid container UUID
     * @param param repository parameters
     *
    * @return a list of ContainedUuid in the container that need to be deployed and already deployed
    **/
    @Transactional(readOnly = true)
    List<String> getDeployingOrDeployedUuidsOfContainedObjects(
         String containerUuid, RepositoryParam param);

    /**
     * Returns a list of uuids of the deployed contained objects which are part of the
     * given container. The list contains contained uuids which are already deployed
     * and are not deleted.
     * @param containerUuid container UUID
     * @param param repository parameters
     *
     * @return a list of ContainedUuid in the container that have been deployed
     */
    @Transactional(readOnly = true)
    List<String> getDeployedUuidsOfContainedObjects(
            String containerUuid, RepositoryParam param);

    /**
     * Returns a list of uuids of contained objects which are referenced by the given container.
     *
     * @param containerEntity container entity
     * @param param repository parameters
     *
     * @return a list of contained uuids in the container
     */

    <S extends ConfigEntity & ContainerObject> List<String> getContainedUuids(
            S containerEntity, RepositoryParam param);

    <T extends ConfigEntity & ContainedObject> T getContainedObjectByName(
            final Class<T> containedClass,
            final String containedName,
            ServiceParam param);
}

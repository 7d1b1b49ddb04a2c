package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Deployment state operations; long-running writes hold a write lock and reads a read lock, each
 * with a 1,800,000 ms (30 minute) timeout.
 */
public interface DeploymentRepository extends BaseDeploymentRepository {

    /**
     * This method marks the objects in the database for deployment so that
     * those objects are considered for deployment, excluding the given types.
     */
    @Transactional
    @WriteLock(timeout = 1800000)
    int markObjectsForDeploymentWhileExcludingTypes(
            Set<Class<? extends ConfigEntity>> typesToExclude);

    /**
     * Returns the uuids of objects of the given types that are in DEPLOYED state.
     */
    Set<String> getAllDeployedUuids(Class<? extends ConfigEntity>[] types);

    Set<String> getAllDeployingUuids(Class<? extends ConfigEntity>[] types);

    Set<Long> getAllDeployingNodeIds(Set<Class<? extends ConfigEntity>> types);

    Set<Long> getAllLatestStateNodeIds(Set<Class<? extends ConfigEntity>> types);

    /**
     * Returns a list of all objects of the entity class passed which are either in the EDITED or
     * DEPLOYING
     * state.
     *
     * @param entityClass the entityClass to search for
     * @param <T> the type to return
     * @return a list of entities
     */
    <T extends ConfigEntity> List<T> getAllDeployingEntitiesOfType(Class<? extends T> entityClass);

    /**
     * Returns uuid, objectState, and action of objects of a single type
     * that are marked for deployment.
     *
     * @param entityClass the entity class of the objects to fetch
     * @return cypher result iterator
     */
    Iterator<Map<String, Object>> getInfoOnObjectsOfType(
            Class<? extends ConfigEntity> entityClass);

    /**
     * Node id bounds select a range of deployed nodes of the given types.
     */
    List<ConfigEntity> getDeployedNodes(Long fromNodeId, Long toNodeId,
            Class<? extends ConfigEntity>[] types);

    /**
     * Deprecated; it stays in the interface only for callers that still use it.
     */
    @Deprecated
    List<ConfigEntity> getDeployingNodes(Long fromNodeId, Long toNodeId,
            Class<? extends ConfigEntity>[] types);

    <T extends ConfigEntity> T getObjById(Class<T> entityClass, Long nodeId,
            RepositoryParam param);

    <T extends ConfigEntity> T getDeployedObjectByUuid(Class<T> entityClass, String uuid,
            RepositoryParam param);

    <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid,
            RepositoryParam param);

    <T extends ContainerObject> List<T> getAllDeployingContainerObjects(Class<T> containerClass,
            RepositoryParam param);

    <T extends ContainerObject> List<T> getAllDeployingOrDeployedContainerObjects(
            Class<T> containerClass, RepositoryParam param);

    /**
     * Gets the hydrated objects by node id
     *
     * @param longs the ids to lookup
     * @param param the repository parameters for the request
     * @return list of hydrated ConfigEntities
     */
    @Transactional
    List<ConfigEntity> getHydratedObjectsByIds(Iterable<Long> longs, RepositoryParam param);

    /**
     * The read lock keeps writers from changing the object set while the delta is being built.
     */
    @ReadLock(timeout = 1800000)
    @Transactional
    Iterable<Map<String, Object>> getAllObjectsForDeltaDeployment();

    /**
     * Only objects of the handled types are returned for a full deployment.
     */
    @ReadLock(timeout = 1800000)
    @Transactional
    Iterable<ConfigEntity> getAllObjectsForFullDeployment(
            Class<? extends ConfigEntity>[] handledTypes);

    /**
     * updates marked nodes to deployment start state.
     */
    @Transactional
    @WriteLock(timeout = 1800000)
    int markObjectsForDeployment();

    /**
     * updates marked nodes to deployment start state for a set of entity classes (all members of those classes).
     */
    @Transactional
    @WriteLock(timeout = 1800000)
    int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> handledTypes, boolean fullDeployment);

    /**
     * updates marked nodes to deployment start state for the given entity types.
     */
    @Transactional
    @WriteLock(timeout = 1800000)
    int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> handledTypes);

    /**
     * Completion and abort hold the write lock but declare no transaction here, unlike the marking
     * methods.
     */
    @WriteLock(timeout = 1800000)
    int markObjectsForDeploymentCompleted();

    @WriteLock(timeout = 1800000)
    int markObjectsForDeploymentAborted();

    /**
     * The repository may return null when no deployment info exists; callers then treat force
     * deployment as false.
     */
    @Transactional
    @ReadLock(timeout = 1800000)
    DeploymentInfo getDeploymentInfo();

    @Transactional
    @WriteLock(timeout = 1800000)
    DeploymentInfo updateDeploymentInfo(DeploymentInfo deploymentInfo);

    @WriteLock(timeout = 1800000)
    @Transactional
    DeploymentInfo createDeploymentInfo(DeploymentInfo deploymentInfo);

    /**
     * Read-only transaction; reports whether any object of the given types refers to the given
     * node ids.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = 1800000)
    Boolean areAnyObjectsOfTypeDependentOnNodeIds(Collection<Class> typesToCheck,
            Collection<Long> nodeIds);

    /**
     * Resets the HA configuration under the write lock inside a transaction.
     */
    @WriteLock(timeout = 1800000)
    @Transactional
    HAConfiguration resetHAConfiguration();

    /**
     * Declared with no lock or transaction annotation.
     */
    void disableInterfaces(Set<String> ifcNames);

    /**
     * Moves interface addresses to the standby sets; declared with no lock annotation.
     */
    void migrateToStandbyAddresses(List<AddressableNetworkInterface> interfacesToBeDeployed,
            Set<String> activeAddresses, Set<String> standByAddresses, Set<String> standByV6Addresses, RepositoryParam param);

    /**
     * This API takes in set of entity types at deploying state, set of entity types to exclude and transform the objects
     * of those types to their previous state, i.e, devices state before deployment has begun.
     * @param typesToConsider - list of entity classes
     * @param typesToExclude - list of entity classes
     */
    @Transactional
    @WriteLock(timeout = 1800000)
    void removeAllObjectsModifiedSinceLastDeployment(Set<Class> typesToConsider, Set<Class> typesToExclude);


    /**
     * This API takes in set of entity types that are in SYNCED state and returns the objects that were modified since
     * last deployment
     * @param typesToConsider - list of entity classes
     * @return Map<ConfigEntity, ActionType>
     */
    @Transactional
    @ReadLock(timeout = 1800000)
    Map<ConfigEntity, ActionType> getSyncedObjectsModifiedSinceLastDeployment(Set<Class> typesToConsider);
    
    /**
     * Paged by skip and limit with ordering by type, so pages stay stable across calls.
     */
    @ReadLock(timeout = 1800000)
    Collection<? extends IdEntity> getAllDeployedConfigEntitiesOrderedByType(final Set<Class> types, final long skip,
            final long limit, final RepositoryParam param);

    /**
     * Same paging rules as the config entity variant, applied to container objects.
     */
    @ReadLock(timeout = 1800000)
    List<? extends ContainerObject> getAllDeployedContainersOrderedByType(final Set<Class> types,
            final long skip, final long limit, final RepositoryParam param);

    /**
     *  This function returns deployed objects of a specified type that have incoming references from deployed objects
     *  of the specified types.
     * @param entityClass the class of the objects to find
     * @param fromClasses the list of classes from which the objects of entityClass must
     *                    have an incoming relationship. Can be empty.
     * @return a map of uuid to objects
     */
    @Transactional
    <T extends ConfigEntity> Map<String, T> findAllOfTypeWithIncomingRelationshipFromTypesForDeployment(Class<T> entityClass,
                                                                                                        List<Class<? extends ConfigEntity>> fromClasses);

    /**
     *  This function returns an iterator to a list of deployed objects of a specified entityClass type. The result only contains
     *  uuid, className, deployVersion, objectNodeId, deployedVersionNodeId and the accompanying checksum(if applicable)
     * @param entityClass the type of the entity that is being fetched
     * @param fromId lower bound of the node id range (optional, pass null if no range)
     * @param toId upper bound of the node id range (optional, pass null if no range)
     * @return iterator to a map with the above described contents
     */
    @Transactional
    <T extends Entity> Iterator<Map<String, Object>> getDeployedObjectsOfTypeForMemcache(Class<T> entityClass, Long fromId, Long toId);

}

/*
 * Finds the configuration entities whose changes were synced to perl during a deployment and
 * reverses those changes. The candidate classes are every concrete subtype of
 * SyncToPerlOnDeployment. For each class it gathers the DEPLOYING objects plus the DEPLOYED
 * objects not already among them, and reloads each one by node id. rollbackSyncedObjects maps each
 * entity's action to the inverse perl call: create becomes delete, edit becomes update to the
 * deployed copy, and delete becomes create from the deployed copy. The per-class queries run only
 * when the returned stream is traversed.
 */
package com.cisco.ngfw.onbox.deploy.utils;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.configdb.ModelGraphRepository;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.SyncToPerlOnDeployment;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceAccessList;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncToPerlUtils {

    private static Logger logger = LoggerFactory.getLogger(SyncToPerlUtils.class);

    private PerlSyncer perlSyncer;
    private ConfigurationEntityRepository configurationEntityRepository;
    private DeploymentRepository deploymentRepository;
    /**
     * Supplies the repository parameter and the delta-deployment flag used by the entity queries;
     * deployed-copy lookups use internal parameters instead.
     */
    private FTDDeploymentContext context;

    public SyncToPerlUtils(PerlSyncer perlSyncer, ConfigurationEntityRepository configurationEntityRepository,
                           DeploymentRepository deploymentRepository, FTDDeploymentContext context) {
        this.perlSyncer = perlSyncer;
        this.configurationEntityRepository = configurationEntityRepository;
        this.deploymentRepository = deploymentRepository;
        this.context = context;
    }

    /**
     * Get stream of ConfigEntity objects that needs to be synced to perl.
     */
    public Stream<? extends ConfigEntity> getEntitiesToSyncToPerl() {
        // Each concrete sync class expands to its own entity stream, and no query runs until the
        // caller consumes the result.
        return getSyncOnDeploymentClasses().flatMap(this::getStreamOfPopulatedEntitiesToSync);
    }

    /**
     * Get ActionType for each ConfigEntity objects that needs to be synced to perl.
     * @param entity ConfigEntity
     * @return ActionType of the ConfigEntity
     */
    public ActionType getActionType(ConfigEntity entity) {
        // A DEPLOYED entity counts as an edit whatever its predecessor, and a ContainedObject gets
        // the _CONTAINED variant of each action.
        if (entity.getObjectState() == ObjectState.DEPLOYED) {
            return entity instanceof ContainedObject ? ActionType.EDIT_CONTAINED : ActionType.EDIT;
        }
        // With no predecessor the entity is treated as a create; otherwise the action stored on
        // the predecessor relation is returned unchanged.
        Predecessor predecessor = entity.getPredecessor();
        if (predecessor == null) {
            return entity instanceof ContainedObject ? ActionType.CREATE_CONTAINED : ActionType.CREATE;
        }
        return predecessor.getAction();
    }

    /**
     * Rollback changes in perl.
     */
    public void rollbackSyncedObjects() {
        // Each entity is rolled back separately, so an ApplicationException for one is logged and
        // the rest still run.
        getEntitiesToSyncToPerl().forEach(this::rollbackPerlObject);
    }

    private Stream<Class<? extends ConfigEntity>> getSyncOnDeploymentClasses() {
        // Abstract classes and interfaces are dropped; the unchecked cast requires every concrete
        // implementer to be a ConfigEntity.
        Set<Class<? extends SyncToPerlOnDeployment>> entityClasses = ReflectionsProvider.getModelsReflections()
                .getSubTypesOf(SyncToPerlOnDeployment.class);
        return entityClasses.stream()
                .filter(entityClass -> !ModelGraphRepository.isAbstractOrInterface(entityClass))
                .map(entityClass -> (Class<? extends ConfigEntity>) entityClass);
    }

    private Stream<? extends ConfigEntity> getStreamOfPopulatedEntitiesToSync(Class<? extends ConfigEntity> entityClass) {
        // Entities returned by the state queries are reloaded through getObjById, using their
        // runtime class and node id.
        return getStreamOfEntitiesToSync(entityClass)
                .map(unpopulatedEntity -> configurationEntityRepository.getObjById(unpopulatedEntity.getClass(),
                        unpopulatedEntity.getNodeId(), context.getParam()));
    }

    private Stream<? extends ConfigEntity> getStreamOfEntitiesToSync(Class<? extends ConfigEntity> entityClass) {
        Collection<? extends ConfigEntity> deployingObjects = configurationEntityRepository.getObjsByState(entityClass,
                ObjectState.DEPLOYING, context.getParam());
        Collection<? extends ConfigEntity> deployedObjects = configurationEntityRepository.getObjsByState(entityClass,
                ObjectState.DEPLOYED, context.getParam());
        // These UUIDs drop DEPLOYED objects that also appear as DEPLOYING, so no object is
        // returned twice; List.contains makes each check linear in the number of deploying
        // objects.
        List<String> deployingUuids = deployingObjects.stream().map(IdEntity::getUuid).collect(Collectors.toList());
        // In a delta deployment a DEPLOYED object is kept only if one of its outgoing targets is
        // DEPLOYING; a full deployment keeps every remaining DEPLOYED object.
        if (context.isDeltaDeployment()) {
            List<? extends ConfigEntity> onlyAffectedObjects = deployedObjects.stream()
                    .filter(obj -> !deployingUuids.contains(obj.getUuid()))
                    .filter(obj -> isOutgoingEntityChanged(entityClass, obj.getNodeId()))
                    .collect(Collectors.toList());
            // DEPLOYING objects always come first, followed by the kept DEPLOYED ones.
            return Stream.concat(deployingObjects.stream(), onlyAffectedObjects.stream());
        } else {
            List<? extends ConfigEntity> onlyDeployedObjects = deployedObjects.stream()
                    .filter(object -> !deployingUuids.contains(object.getUuid()))
                    .collect(Collectors.toList());
            return Stream.concat(deployingObjects.stream(), onlyDeployedObjects.stream());
        }

    }

    private boolean isOutgoingEntityChanged(Class<? extends ConfigEntity> entityClass, Long originalEntityNodeId) {
        // Example: for targets 7 and 9 where 9 is DEPLOYING, the loop returns true on reaching 9,
        // while an object with no outgoing targets returns false.
        Collection<Long> outgoingEntities = configurationEntityRepository.getOutgoingRelationshipsTargetsForSource(
                entityClass, originalEntityNodeId, context.getParam());
        for (Long outgoingEntityNodeId : outgoingEntities) {
            // Each target is loaded as a plain ConfigEntity only to read its state, which costs
            // one lookup per target.
            ConfigEntity outgoingEntity = configurationEntityRepository.getObjById(ConfigEntity.class,
                    outgoingEntityNodeId, context.getParam());
            if (outgoingEntity.getObjectState().equals(ObjectState.DEPLOYING)) {
                return true;
            }
        }
        return false;
    }

    private void rollbackPerlObject(ConfigEntity entityToRollback) {
        // The runtime class is passed on to every perlSyncer call.
        Class entityClass = entityToRollback.getClass();
        ActionType crudAction = getActionType(entityToRollback);
        try {
            switch (crudAction) {
                case CREATE:
                case CREATE_CONTAINED:
                    // Undoes a create by deleting the entity from perl.
                    perlSyncer.delete(entityClass, entityToRollback);
                    break;
                case EDIT:
                case EDIT_CONTAINED:
                    // Undoes an edit by pushing back the deployed version; if no deployed copy is
                    // found, nothing is sent.
                    ConfigEntity resolvedEntity = getDeployedSubGraph(entityToRollback);
                    if (resolvedEntity != null) {
                        perlSyncer.update(entityClass, resolvedEntity);
                    }
                    break;
                case DEL:
                case DEL_CONTAINED:
                    // Undoes a delete by recreating the entity from its deployed copy.
                    resolvedEntity = getDeployedSubGraph(entityToRollback);
                    if (resolvedEntity != null) {
                        perlSyncer.create(entityClass, resolvedEntity);
                    }
                    break;
                // Any other action type is ignored.
                default:
                    break;
            }
        } catch (ApplicationException e) {
            // Only the message is logged and the exception is swallowed, so the caller's stream
            // continues.
            logger.error("Sync to perl rollback failed: {}", e.getMessage());
        }
    }

    private <E extends ConfigEntity> E getDeployedSubGraph(E entity) {
        // A DeviceAccessList also needs its network objects replaced with their deployed versions.
        if (entity instanceof DeviceAccessList) {
            return getDeployedDeviceAccessList(entity);
        } else {
            return getDeployedEntity(entity);
        }
    }

    private <E extends ConfigEntity> E getDeployedEntity(E entity) {
        // Internal parameters are used here rather than the deployment context's parameter.
        RepositoryParam params = RepositoryParam.internal();
        // When a predecessor exists, its end node is reloaded by node id under the entity's class;
        // otherwise the object is looked up by UUID in the deployment repository.
        if (entity.getPredecessor() != null) {
            E predecessor = (E) entity.getPredecessor().getEndNode();
            return (E) configurationEntityRepository.getObjById(entity.getClass(), predecessor.getNodeId(), params);
        }
        return (E) deploymentRepository.getDeployedObjectByUuid(entity.getClass(), entity.getUuid(), params);
    }

    private <E extends ConfigEntity> E getDeployedDeviceAccessList(E entityToResolve) {
        // If no deployed access list exists, null is returned and the caller skips the perl call.
        DeviceAccessList deployedDeviceAccessList = (DeviceAccessList) getDeployedEntity(entityToResolve);
        if (deployedDeviceAccessList == null) {
            return null;
        }
        // A TreeSet with no comparator requires NetworkObject to be Comparable and keeps the
        // networks sorted.
        SortedSet<NetworkObject> deployedNetworks = new TreeSet<>();
        // The filter has a side effect: for each network that is not DEPLOYED it adds that
        // network's deployed copy to deployedNetworks, and it keeps only DEPLOYED ones. Example: A
        // (DEPLOYED) and B (DEPLOYING, deployed copy B0) give {A, B0}, and a network with no
        // deployed copy is dropped.
        Set<NetworkObject> alreadyDeployedNetworks = deployedDeviceAccessList.getNetworkObjects().stream()
                .filter(networkObj -> {
                    boolean isDeployed = networkObj.getObjectState() == ObjectState.DEPLOYED;
                    if (!isDeployed) {
                        NetworkObject deployedObject = getDeployedEntity(networkObj);
                        if (deployedObject != null) {
                            deployedNetworks.add(deployedObject);
                        }
                    }
                    return isDeployed;
                }).collect(Collectors.toSet());
        deployedNetworks.addAll(alreadyDeployedNetworks);
        // Overwrites the network list on the loaded access list before it is sent to perl.
        deployedDeviceAccessList.setNetworkObjects(deployedNetworks);
        return (E) deployedDeviceAccessList;
    }

}

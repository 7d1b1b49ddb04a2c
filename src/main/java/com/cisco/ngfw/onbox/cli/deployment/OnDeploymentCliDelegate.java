/*
 * Base for delegates that return extra CLI command containers, with subclasses implementing
 * generateCliCommands over the injected repository. The helpers look up entities with one internal
 * repository parameter. They resolve either the deploying copy, falling back to the deployed one,
 * or the deployed copy alone. Others filter entities by object state, detect removal through a DEL
 * predecessor action, and compare deploying and deployed copies by node id.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Static dependency delta CLI generator after the cli for the actual entity is generated through
 * its corresponding {@link ConfigEntityCliGenerator}
 */
public abstract class OnDeploymentCliDelegate {

    /**
     * This single internal parameter is shared by every lookup made through resolveEntity.
     */
    protected static final RepositoryParam REPOSITORY_PARAM = RepositoryParam.internal();
    protected final ConfigurationEntityRepository configurationEntityRepository;

    public OnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Method to implement logic for generating Delta CLI.
     */
    public abstract List<CliCommandContainer> generateCliCommands();

    /**
     * Resolves entity uuid to actual entity object.
     */
    protected <V extends ConfigEntity> V resolveEntity(Class<V> entityClass, V entity, boolean isDeploying) {
        if (Objects.isNull(entity)) {
            return null;
        }
        if (isDeploying) {
            return getDeployingOrDeployedEntity(entityClass, entity.getUuid());
        } else {
            return this.configurationEntityRepository.getDeployedObjectByUuid(entityClass, entity.getUuid(),
                    REPOSITORY_PARAM);
        }
    }

    protected boolean entityNotChanged(ConfigEntity deployingEntity, ConfigEntity deployedEntity) {
        // Equal node ids count as unchanged; both entities must be non-null, and a null node id on
        // the deploying entity throws NullPointerException.
        return deployingEntity.getNodeId().equals(deployedEntity.getNodeId());
    }

    protected boolean isEntityRemoved(ConfigEntity entity) {
        return entity.getPredecessor() != null && entity.getPredecessor().getAction() == ActionType.DEL;
    }

    protected <T extends ConfigEntity> List<T> getAllEntitiesOfType(Class<T> entityType, RepositoryParam repositoryParam) {
        // Copied into a new ArrayList, so callers can change the list without altering the
        // collection the repository returned.
        return new ArrayList<>(configurationEntityRepository.getAllObjectsOfType(entityType, repositoryParam));
    }

    public static <T extends ConfigEntity> List<T> getEntitiesWithState(List<T> entities, ObjectState state) {
        return entities.stream().filter(entity -> entity.getObjectState() == state).collect(Collectors.toList());
    }

    private <T extends ConfigEntity> T getDeployingOrDeployedEntity(Class<T> entityType, String uuid) {
        // orElse evaluates its argument eagerly, so the deployed lookup runs even when a deploying
        // copy exists; null is returned only when neither is found.
        return Optional.ofNullable(configurationEntityRepository.getDeployingObjectByUuid(entityType, uuid, REPOSITORY_PARAM))
            .orElse(configurationEntityRepository.getDeployedObjectByUuid(entityType, uuid, REPOSITORY_PARAM));
    }
}

package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;

/**
 * This class is just a wrapper around the corresponding {@link CliGenerator} for the dependent entity
 * {@link #getDependentEntityType()}.
 *
 * Extend this class and override required methods and return true from
 * {@link #isCliGenerationRequired(ConfigEntity, ConfigEntity)} to generate CLI.
 *
 *
 * @param <T>
 *            The primary entity
 * @param <E>
 *            The dependent child entity.
 */
public abstract class DependencyChangePostCliDelegate<T extends ConfigEntity, E extends ConfigEntity>
        extends PostCliDelegate<T> {

    // Corresponding generator for the dependent entity to generate delta CLI
    private final CliGenerator<E> cliGenerator;

    protected DependencyChangePostCliDelegate(CliGenerator<E> cliGenerator) {
        this.cliGenerator = cliGenerator;
    }

    /**
     * @return Entity type whose corresponding CliGenerator will be invoked to generate the CLI.
     */
    public abstract Class<E> getDependentEntityType();

    /**
     * Generate cli for all objects of the dependent entity type(irrespective of the container
     * {@link CrudDeltaGenContext#getIncomingMetadata()}) if {@link #isCliGenerationRequired(ConfigEntity, ConfigEntity)}
     * returns true.
     */
    @Override
    public List<CliCommandContainer> getPostCreateCommands(T committedEntity, CrudDeltaGenContext context) {
        List<CliCommandContainer> cliCommandContainers = generateCliCommands(context);
        return cliCommandContainers;
    }

    /**
     * Same as {@link #getPostCreateCommands(ConfigEntity, CrudDeltaGenContext)}, but for update changes.
     */
    @Override
    public List<CliCommandContainer> getPostUpdateCommands(T committedEntity, T deployedEntity,
            CrudDeltaGenContext context) {
        List<CliCommandContainer> cliCommandContainers = generateCliCommands(context);
        return cliCommandContainers;
    }

    /**
     * Same as {@link #getPostCreateCommands(ConfigEntity, CrudDeltaGenContext)}, but for delete changes.
     */
    @Override
    public List<CliCommandContainer> getPostDeleteCommands(T deployedEntity, CrudDeltaGenContext context) {
        List<CliCommandContainer> cliCommandContainers = generateCliCommands(context);
        return cliCommandContainers;
    }

    /**
     * Runs over every object of the dependent type, not only the one that changed, and pairs each
     * UUID's COMMITTED copy with its DEPLOYED copy.
     */
    private List<CliCommandContainer> generateCliCommands(DeltaGenContext context) {
        Collection<E> allEntities = getAllObjectsOfType(getDependentEntityType(), context);
        // toMap throws IllegalStateException if two objects in the same state share a UUID, so at
        // most one copy per state is expected.
        Map<String, E> committedEntities = allEntities.stream()
                .filter(e -> ObjectState.COMMITTED == e.getObjectState())
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
        Map<String, E> deployedEntities = allEntities.stream()
                .filter(e -> ObjectState.DEPLOYED == e.getObjectState())
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // The union keeps UUIDs present in only one state, so pure creates and pure deletes are
        // still visited.
        Set<String> uuidList = SetUtils.union(deployedEntities.keySet(), committedEntities.keySet());

        // Sized for the worst case in which every UUID needs CLI.
        List<CliCommandContainer> resultList = new ArrayList<>(uuidList.size());

        for (String entityUuid : uuidList) {
            E committedEntity = committedEntities.get(entityUuid);
            E deployedEntity = deployedEntities.get(entityUuid);

            if (isCliGenerationRequired(committedEntity, deployedEntity)) {
                CliCommandContainer entityCliContainer = generateCliContainer(committedEntity, deployedEntity,
                        context);
                resultList.add(entityCliContainer);
            }
        }

        return resultList;
    }

    private Collection<E> getAllObjectsOfType(Class<E> entityClass, DeltaGenContext context) {
        return context.getConfigurationEntityRepository().getAllObjectsOfType(entityClass, context.getParam());
    }

    /**
     * Implement this method to decide if the CLI is required. This will be called for every instance of
     * dependent entity, {@link #getAllObjectsOfType(Class, DeltaGenContext)} irrespective of the specific
     * entity being modified.
     */
    public boolean isCliGenerationRequired(E committedEntity, E deployedEntity) {
        return true;
    }

    private CliCommandContainer generateCliContainer(E committed, E deployed, DeltaGenContext context) {
        CliCommandContainer result;
        // Order matters: the delete check must run before the update check, since a committed copy
        // with a DEL predecessor also has both copies present.
        if (isEntityCreated(committed, deployed)) {
            result = generateCreateContainer(committed, context);
        } else if (isEntityDeleted(committed, deployed)) {
            result = generateDeleteCliContainer(deployed, context);
        } else if (isEntityUpdated(committed, deployed)) {
            result = generateUpdateContainer(committed, deployed, context);
        } else {
            // No committed version, regenerate from the deployed entity
            result = generateUpdateContainer(deployed, deployed, context);
        }
        return result;
    }

    private CliCommandContainer generateCreateContainer(E committed, DeltaGenContext context) {
        List<CliCommand> cliCommands = cliGenerator.generateCreateCliCommands(committed, context);
        return CliCommandContainer.newCreateCliCommandContainer(committed.getUuid(), cliCommands);
    }

    private CliCommandContainer generateUpdateContainer(E committed, E deployed, DeltaGenContext context) {
        // Update containers carry both the full create commands and the delta commands for the
        // same committed entity.
        List<CliCommand> fullCliCommands = cliGenerator.generateCreateCliCommands(committed, context);
        List<CliCommand> deltaCliCommands = cliGenerator.generateUpdateCliCommands(committed, deployed, context);

        // Keyed by the deployed UUID, which matches the committed UUID because they were paired by
        // UUID.
        return CliCommandContainer.newUpdateCliCommandContainer(deployed.getUuid(), fullCliCommands,
                deltaCliCommands);
    }

    private CliCommandContainer generateDeleteCliContainer(E deployed, DeltaGenContext context) {
        List<CliCommand> cliCommands = cliGenerator.generateDeleteCliCommands(deployed, context);
        return CliCommandContainer.newDeleteCliCommandContainer(deployed.getUuid(), cliCommands);
    }

    private static boolean isEntityCreated(ConfigEntity committedEntity, ConfigEntity deployedEntity) {
        return committedEntity != null && deployedEntity == null;
    }

    private static boolean isEntityDeleted(ConfigEntity committedEntity, ConfigEntity deployedEntity) {
        // Needs both copies present; a committed-only entity is a create even if marked for
        // deletion.
        boolean isDeployedEntityChanged = (deployedEntity != null) && (committedEntity != null);

        // Null-safe at every step, so a missing predecessor or action simply means no delete.
        boolean hasDeletePredecessor = Optional.ofNullable(committedEntity).map(ConfigEntity::getPredecessor)
                .map(Predecessor::getAction).filter(ActionType.DEL::equals).isPresent();

        return isDeployedEntityChanged && hasDeletePredecessor;
    }

    private static boolean isEntityUpdated(ConfigEntity committedEntity, ConfigEntity deployedEntity) {
        return committedEntity != null && deployedEntity != null;
    }

}

/*
 * Turns create, update and delete events on configuration entities into stored CLI commands, keyed
 * by the entity's uuid. Each event looks up a CLI generator for the entity's runtime class, builds
 * full and delta command lists, and replaces what the command repository holds for that uuid
 * through rewriteCliCommands. Post-CLI delegates may then add command containers for any owner
 * uuid, and full-deployment inspectors store a per-uuid flag saying whether a full deployment is
 * needed. An update also regenerates and inspects the entities listed in the context's incoming
 * metadata. The on-demand methods build their own DeploymentDeltaGenContext and only return or
 * insert deploying delta commands, without touching the per-uuid full and delta store.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentConfigHandler;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.inspector.FullCliDeploymentInspector;
import com.cisco.ngfw.onbox.cli.deployment.inspector.FullCliDeploymentInspectorFactory;
import com.cisco.ngfw.onbox.cli.deployment.repositories.CliCommandRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(3)
public class CliCommandGeneratorHandler
        implements DeploymentConfigHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CliCommandGeneratorHandler.class);

    private final PostCliDelegateFactory postCliDelegateFactory;
    /**
     * Holds full commands, delta commands and the deployment-type flag, all addressed by entity
     * uuid.
     */
    private final CliCommandRepository cliCommandRepository;
    /**
     * Receives only the deploying delta produced by insertDeployingDeltaOnDemand.
     */
    private final DeploymentCliCommandRepository deploymentCliCommandRepository;
    private final CliGeneratorFactory cliGeneratorFactory;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final FullCliDeploymentInspectorFactory fullCliDeploymentInspectorFactory;

    @Lazy
    @Autowired
    public CliCommandGeneratorHandler(PostCliDelegateFactory postCliDelegateFactory, CliCommandRepository cliCommandRepository,
                                      DeploymentCliCommandRepository deploymentCliCommandRepository,
                                      CliGeneratorFactory cliGeneratorFactory,
                                      FullCliDeploymentInspectorFactory fullCliDeploymentInspectorFactory,
                                      ConfigurationEntityRepository configurationEntityRepository) {
        super();
        this.postCliDelegateFactory = postCliDelegateFactory;
        this.cliCommandRepository = cliCommandRepository;
        this.deploymentCliCommandRepository = deploymentCliCommandRepository;
        this.cliGeneratorFactory = cliGeneratorFactory;
        this.fullCliDeploymentInspectorFactory = fullCliDeploymentInspectorFactory;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public <T extends ConfigEntity> void onCreate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        {
            // When no generator exists, nothing is stored for the entity, but the delegates and
            // the inspector below still run.
            ConfigEntityCliGenerator<T> cliGenerator = getCliGenerator(entity);
            if (cliGenerator == null) {
                LOGGER.debug("No CLI generator for {}, entity name={}", entityClass.getSimpleName(), entity.getName());
            }
            else {
                LOGGER.debug("Generating 'create' CLI for {}, entity name={} using {} generator", entityClass.getSimpleName(),
                        entity.getName(), cliGenerator.getClass().getSimpleName());
                // A FullAndDeltaCliGenerator supplies separate full and delta lists; any other
                // generator's create output is stored as both.
                if (cliGenerator instanceof FullAndDeltaCliGenerator)
                    generateFullAndDeltaCreateCliCommands(entity, context, cliGenerator);
                else
                    generateFullCliCommands(entity, context, cliGenerator);
            }
        }

        // Some configuration objects might have post create commands to be executed
        {
            // Runs after the entity's own commands are stored, so a delegate container owned by
            // this same uuid replaces them.
            executePostCliDelegates(entityClass, handler -> handler.getPostCreateCommands(entity, context));
        }
        {
            // The inspector's answer is saved as this entity's deployment type.
            executeFullCliDeploymentInspector(entity, inspector -> inspector.createdEntityNeedsFullDeployment(entity, context));
        }
    }

    @Override
    public <T extends ConfigEntity> void onUpdate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        // Null when no original counterpart exists, in which case generation, delegates and
        // inspection all fall back to their create variants.
        T deployedEntity = context.fetchOriginalEntity(entityClass, entity.getUuid());
        {
            ConfigEntityCliGenerator<T> cliGenerator = getCliGenerator(entity);
            if (cliGenerator == null) {
                LOGGER.debug("No CLI generator for {}, entity name={}", entityClass.getSimpleName(), entity.getName());
            }
            else {
                LOGGER.debug("Generating 'update' CLI for {}, entity name={} using {} generator", entityClass.getSimpleName(),
                        entity.getName(), cliGenerator.getClass().getSimpleName());
                if (cliGenerator instanceof FullAndDeltaCliGenerator)
                    generateFullAndDeltaUpdateCliCommands(entity, deployedEntity, context, cliGenerator);
                else {
                    // Full commands are the create output; delta is the update output against
                    // deployedEntity, or a copy of full when deployedEntity is null.
                    CliCommandContainer commandContainer = buildUpdateCliCommandContainerWith(cliGenerator, entity, deployedEntity, context);
                    rewriteCliCommands(commandContainer.getOwnerUuid(), commandContainer.getFullCliCommands(), commandContainer.getDeltaCliCommands());
                }
            }
        }

        // Dependents are judged against the context's pre-operation snapshot when it has one,
        // otherwise against the deployed entity.
        T entityBeforeOperation = context.getEntityBeforeOperation()
                .map(entityClass::cast)
                .orElse(deployedEntity);

        List<IncomingEntityMetadata> incomingEntityMetadataList = context.getIncomingEntityMetadataList();
        // Each incoming entry names an entity affected by this one; its generator decides whether
        // to regenerate it, and its commands are rewritten under its own uuid.
        incomingEntityMetadataList.forEach(entityMetadata -> updateDependent(entityMetadata, entity, entityBeforeOperation, context));


        // A null deployedEntity means the entity was never deployed, so delegates are asked for
        // create commands instead of update commands.
        executePostCliDelegates(entityClass, handler -> deployedEntity != null ?
                                    handler.getPostUpdateCommands(entity, deployedEntity, context) :
                                    handler.getPostCreateCommands(entity, context));
        {
            // Executes inspectors to check if the updated entity or any of the affected entities need full deployment
            inspectUpdatedAndAffectedEntities(entity, deployedEntity, context);
        }

    }

    @Override
    public <T extends ConfigEntity> void onDelete(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        // remove the commands stored for this entity
        cliCommandRepository.removeAllCliCommands(entity.getUuid());

        T deployedEntity = context.fetchOriginalEntity(entityClass, entity.getUuid());
        if (deployedEntity != null) {
            // Delete CLI and the inspector need the deployed state, so both are skipped when there
            // is no original; the delegates below still run and may receive null.
            generateDeleteCommands(entityClass, entity, deployedEntity, context);
            executeFullCliDeploymentInspector(entity, inspector -> inspector.deletedEntityNeedsFullDeployment(deployedEntity, context));
        }
        executePostCliDelegates(entityClass, handler -> handler.getPostDeleteCommands(deployedEntity, context));
    }

    /**
     * The delete commands are built from deployedEntity, the state on the device, and appended as
     * delta without any removal, relying on onDelete having cleared this uuid.
     */
    private <T extends ConfigEntity> void generateDeleteCommands(Class<T> entityClass, T entity, T deployedEntity, DeltaGenContext context) {
        ConfigEntityCliGenerator<T> cliGenerator = getCliGenerator(entity);
        if (cliGenerator == null) {
            LOGGER.debug("No CLI generator for {}, entity name={}", entityClass.getSimpleName(), entity.getName());
        }
        else {
            LOGGER.debug("Generating 'delete' CLI for {}, entity name={} using {} generator", entityClass.getSimpleName(),
                    entity.getName(), cliGenerator.getClass().getSimpleName());
            cliCommandRepository.insertDeltaCliCommands(cliGenerator.generateDeleteCliCommands(deployedEntity, context));
        }
    }

    /**
     * Every delegate registered for the class is applied, and every container it returns rewrites
     * the commands of that container's owner uuid. A null or empty delegate list returns at once.
     */
    private <T extends ConfigEntity>  void executePostCliDelegates(Class<T> entityClass,
                                                                   Function<PostCliDelegate<? super T>,
                                                                   List<CliCommandContainer>> delegateFunction) {
        List<PostCliDelegate<? super T>> postCliDelegates = postCliDelegateFactory.postCliDelegateFor(entityClass);
        if (CollectionUtils.isEmpty(postCliDelegates)) {
            return;
        }

        postCliDelegates.stream()
                .map(delegateFunction)
                .flatMap(Collection::stream)
                .forEach(container -> rewriteCliCommands(container.getOwnerUuid(), container.getFullCliCommands(), container.getDeltaCliCommands()));
    }

    /**
     * Passes a null original, so EDIT and DEL fetch the original from the new context.
     */
    public <T extends ConfigEntity> List<CliCommand> generateDeployingDeltaOnDemand(T configEntity, ActionType actionType,
            RepositoryParam param) {
        return generateDeployingDeltaOnDemand(configEntity, null, actionType, param);
    }

    public <T extends ConfigEntity> List<CliCommand> generateDeployingDeltaOnDemand(T pendingEntity, T originalEntity, ActionType actionType,
            RepositoryParam param) {
        // The generator is found by the exact runtime class, and the factory falls back to
        // superclasses when that class has no generator.
        Class<T> entityClass = (Class<T>) pendingEntity.getClass();
        // A fresh context is built per call from the pending entity, the configuration repository
        // and the caller's parameters.
        DeploymentDeltaGenContext context = new DeploymentDeltaGenContext(pendingEntity, configurationEntityRepository, param);
        ConfigEntityCliGenerator<T> cliGenerator = cliGeneratorFactory.cliGeneratorFor(entityClass);
        if (null == cliGenerator) {
            return Collections.emptyList();
        }
        List<CliCommand> commands = new ArrayList<>();
        LOGGER.info("Invoking on-demand cli gen. Action: {}, entityClass: {}", actionType.name(),
                entityClass.getSimpleName());
        // Both create variants and both delete variants share one branch each; any other action
        // returns the empty list created above.
        switch (actionType) {
        case CREATE:
        case CREATE_CONTAINED:
            commands = cliGenerator.generateCreateCliCommands(pendingEntity, context);
            break;
        case EDIT:
            if (originalEntity == null) {
                // Only looked up when the caller gave none; the fetched original can still be null
                // if nothing was deployed.
                originalEntity = context.fetchOriginalEntity(entityClass, pendingEntity.getUuid());
            }
            commands = cliGenerator.generateUpdateCliCommands(pendingEntity, originalEntity, context);
            break;
        case DEL:
        case DEL_CONTAINED:
            if (originalEntity == null) {
                originalEntity = context.fetchOriginalEntity(entityClass, pendingEntity.getUuid());
            }
            commands = cliGenerator.generateDeleteCliCommands(originalEntity, context);
            break;
        default:
            break;
        }
        return commands;
    }

    public <T extends ConfigEntity> void insertDeployingDeltaOnDemand(T configEntity, ActionType actionType,
            RepositoryParam param) {
        // Always uses the overload without an original, so EDIT and DEL here read the original
        // from the context.
        List<CliCommand> cliCommands = generateDeployingDeltaOnDemand(configEntity, actionType, param);
        // Commands are inserted alongside whatever is already stored; nothing is removed first,
        // unlike rewriteCliCommands.
        if (CollectionUtils.isNotEmpty(cliCommands)) {
            deploymentCliCommandRepository.insertDeployingDeltaCliCommands(cliCommands);
        }
    }

    /**
     * Regenerates one dependent entity after a change to updatedTarget. It stops early if the
     * dependent type has no generator, the generator declines via
     * shouldGenerateOnDependencyChange, or the type name maps to no model class. Otherwise it
     * rebuilds full and delta lists for the dependent against its deployed counterpart and
     * rewrites them under the dependent's uuid.
     */
    private <T extends ConfigEntity, V extends ConfigEntity> void updateDependent(IncomingEntityMetadata affectedMetadata, T updatedTarget, T entityBeforeOperation, DeltaGenContext context) {
        ConfigEntityCliGenerator<V> cliGenerator = cliGeneratorFactory.cliGeneratorFor(affectedMetadata.getType());
        if (cliGenerator == null) {
            return;
        }

        if (!cliGenerator.shouldGenerateOnDependencyChange(affectedMetadata, updatedTarget, entityBeforeOperation, context)) {
            return;
        }

        Class<V> affectedEntityType = ReflectionsProvider.modelClassFromType(affectedMetadata.getType());
        if (affectedEntityType == null) {
            return;
        }
        String affectedEntityUuid = affectedMetadata.getUuid();

        // The dependent is fetched by its numeric id, so the result may be the pending or the
        // deployed copy; getDeployedEntity sorts that out.
        V affectedParent = fetchEntityById(affectedEntityType, affectedMetadata.getId(), context);
        V deployedParent = getDeployedEntity(affectedParent, affectedEntityType, affectedEntityUuid, context);

        CliCommandContainer commandContainer = buildUpdateCliCommandContainerWith(cliGenerator, affectedParent, deployedParent, context);
        rewriteCliCommands(affectedEntityUuid, commandContainer.getFullCliCommands(), commandContainer.getDeltaCliCommands());
    }

    /**
     * The updated entity is inspected first, then each dependent, and each inspection stores a
     * flag under its own uuid.
     */
    private <T extends ConfigEntity> void inspectUpdatedAndAffectedEntities(T updatedTarget, T deployedTarget, DeltaGenContext context) {
        inspectUpdatedEntity(updatedTarget, deployedTarget, context);

        List<IncomingEntityMetadata> incomingEntityMetadataList = context.getIncomingEntityMetadataList();
        incomingEntityMetadataList.forEach(entityMetadata -> inspectDependent(entityMetadata, updatedTarget, deployedTarget, context));
    }

    private <T extends ConfigEntity> void inspectUpdatedEntity(T updatedEntity, T deployedEntity, DeltaGenContext context) {
        // A never-deployed entity is checked with the create question rather than compared against
        // a missing deployed copy.
        if (deployedEntity == null) {
            executeFullCliDeploymentInspector(updatedEntity, inspector -> inspector.createdEntityNeedsFullDeployment(updatedEntity, context));
        } else {
            executeFullCliDeploymentInspector(updatedEntity, inspector -> inspector.updatedEntityNeedsFullDeployment(updatedEntity, deployedEntity, context));
        }
    }

    /**
     * Re-inspects one dependent when its type has an inspector and needsInspectOnChildUpdate
     * reports that the child change matters. The dependent is then inspected as an update of its
     * own deployed copy, or as a create if none exists, and its flag is saved under its uuid. The
     * elapsed time is logged only when that inspection happens.
     */
    private <T extends ConfigEntity, V extends ConfigEntity> void inspectDependent(IncomingEntityMetadata affectedMetadata, T updatedTarget, T deployedTarget, DeltaGenContext context) {
        long start = System.currentTimeMillis();
        String affectedClassName = affectedMetadata.getType();
        FullCliDeploymentInspector<V> inspector = fullCliDeploymentInspectorFactory.fullCliDeploymentInspectorFor(affectedClassName);
        if (inspector != null && inspector.needsInspectOnChildUpdate(affectedMetadata, updatedTarget, deployedTarget, context)) {

            Class<V> affectedEntityType = ReflectionsProvider.modelClassFromType(affectedClassName);
            if (affectedEntityType == null) {
                return;
            }
            String affectedEntityUuid = affectedMetadata.getUuid();

            V affectedParent = fetchEntityById(affectedEntityType, affectedMetadata.getId(), context);
            V deployedParent = getDeployedEntity(affectedParent, affectedEntityType, affectedEntityUuid, context);

            inspectUpdatedEntity(affectedParent, deployedParent, context);
            long end = System.currentTimeMillis();
            LOGGER.debug(String.format("Check if %s %s dependent entity needs full deployment took %s ms.",
                    affectedEntityUuid, affectedClassName, (end - start)));
        }
    }

    private <V extends ConfigEntity> V fetchEntityById(Class<V> affectedEntityType, Long nodeId, DeltaGenContext context) {
        return  context.fetchEntityById(affectedEntityType, nodeId);
    }

    /*
     * If the fetched entity is DEPLOYED, use it directly. otherwise fetch the DEPLOYED counterpart
     */
    private <V extends ConfigEntity> V getDeployedEntity(V affectedParent, Class<V> entityType, String uuid, DeltaGenContext context) {
        // Requires affectedParent to be non-null, because its object state is read before any
        // fallback.
        return affectedParent.getObjectState() == ObjectState.DEPLOYED ? affectedParent
                                                                       : context.fetchOriginalEntity(entityType, uuid);
    }

    /**
     * Example: with deployedObject null and create output [a, b], both full and delta hold [a, b],
     * but delta is a separate ArrayList copy rather than the same list.
     */
    private <T extends ConfigEntity> CliCommandContainer buildUpdateCliCommandContainerWith(ConfigEntityCliGenerator<T> cliGenerator, T entity, T deployedObject, DeltaGenContext context) {
        List<CliCommand> fullCliCommands = cliGenerator.generateCreateCliCommands(entity, context);
        List<CliCommand> deltaCliCommands = Optional.ofNullable(deployedObject)
                .map(d -> getDeltaCliCommands(cliGenerator, entity, d, context))
                .orElseGet(() -> new ArrayList<>(fullCliCommands));

        return CliCommandContainer.newUpdateCliCommandContainer(entity.getUuid(), fullCliCommands, deltaCliCommands);
    }

    /**
     * Picks the create output when there is no deployed copy and the update output when there is
     * one.
     */
    private <T extends ConfigEntity>  List<CliCommand> getDeltaCliCommands(ConfigEntityCliGenerator<T> cliGenerator, T entity, T deployedObject, DeltaGenContext context) {
        if (deployedObject == null) {
            return cliGenerator.generateCreateCliCommands(entity, context);
        }
        else {
            return cliGenerator.generateUpdateCliCommands(entity, deployedObject, context);
        }
    }

    private <T extends ConfigEntity> ConfigEntityCliGenerator<T> getCliGenerator(T entity) {
        Class<T> entityClass = (Class<T>) entity.getClass();
        return cliGeneratorFactory.cliGeneratorFor(entityClass);
    }

    /**
     * The same list instance is passed as both full and delta, so a plain generator's create
     * commands double as the delta.
     */
    private <T extends ConfigEntity> void generateFullCliCommands(T entity, DeltaGenContext context, ConfigEntityCliGenerator<T> cliGenerator) {
        List<CliCommand> fullCliCommands = cliGenerator.generateCreateCliCommands(entity, context);
        rewriteCliCommands(entity.getUuid(), fullCliCommands, fullCliCommands);
    }

    private <T extends ConfigEntity> void generateFullAndDeltaCreateCliCommands(T entity, DeltaGenContext context,
                                                                                ConfigEntityCliGenerator<T> cliGenerator) {
        // Callers reach this only after an instanceof FullAndDeltaCliGenerator check on the
        // generator.
        FullAndDeltaCliGenerator<T> fullAndDeltaCliGenerator = (FullAndDeltaCliGenerator<T>) cliGenerator;
        CliCommandContainer cliCommandContainer = fullAndDeltaCliGenerator.generateFullAndDeltaCreateCliCommands(entity, context);
        rewriteCliCommands(entity.getUuid(), cliCommandContainer.getFullCliCommands(), cliCommandContainer.getDeltaCliCommands());
    }

    private <T extends ConfigEntity> void generateFullAndDeltaUpdateCliCommands(T entity, T deployedEntity, DeltaGenContext context,
                                                                                ConfigEntityCliGenerator<T> cliGenerator) {
        FullAndDeltaCliGenerator<T> fullAndDeltaCliGenerator = (FullAndDeltaCliGenerator<T>) cliGenerator;
        // With no deployed copy, the create variant fills both lists, matching onCreate's
        // behaviour.
        CliCommandContainer cliCommandContainer = deployedEntity == null ?
                fullAndDeltaCliGenerator.generateFullAndDeltaCreateCliCommands(entity, context) :
                fullAndDeltaCliGenerator.generateFullAndDeltaUpdateCliCommands(entity, deployedEntity, context);
        rewriteCliCommands(entity.getUuid(), cliCommandContainer.getFullCliCommands(), cliCommandContainer.getDeltaCliCommands());
    }

    /**
     * Removal must come first, otherwise earlier commands for this uuid would remain next to the
     * new ones. The uuid only selects what to remove, and empty or null lists add nothing, so
     * passing two empty lists simply clears the uuid.
     */
    private void rewriteCliCommands(String uuid, List<CliCommand> fullCliCommands, List<CliCommand> deltaCliCommands) {
        cliCommandRepository.removeAllCliCommands(uuid);
        if (CollectionUtils.isNotEmpty(fullCliCommands)) {
            cliCommandRepository.insertFullCliCommands(fullCliCommands);
        }

        if (CollectionUtils.isNotEmpty(deltaCliCommands)) {
            cliCommandRepository.insertDeltaCliCommands(deltaCliCommands);
        }
    }

    /**
     * The inspector is found by the entity's runtime class, and with no inspector no deployment
     * type is saved; only the timing is logged. handleFunction must return a non-null Boolean,
     * because its result is unboxed into a boolean.
     */
    private <T extends ConfigEntity> void executeFullCliDeploymentInspector(T entity,
                                                                            Function<FullCliDeploymentInspector<T>, Boolean> handleFunction) {
        long start = System.currentTimeMillis();
        Class<T> entityType = (Class<T>) entity.getClass();
        FullCliDeploymentInspector<T> inspector = fullCliDeploymentInspectorFactory.fullCliDeploymentInspectorFor(entityType);
        if (inspector != null) {
            boolean needFullDeployment = handleFunction.apply(inspector);
            saveDeploymentType(entity.getUuid(), needFullDeployment);
        }
        long end = System.currentTimeMillis();
        LOGGER.debug("Check if {} needs full deployment took {} ms.", entityType.getSimpleName(), (end - start));
    }

    private void saveDeploymentType(String uuid, boolean needFullDeployment) {
        cliCommandRepository.insertDeploymentType(uuid, needFullDeployment);
    }
}

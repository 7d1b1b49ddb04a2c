package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

/**
 * On demand Cli generation handler. Generates CLI for a single entity using
 * the matching {@link OnDemandCliGenerator}.
 */
@Lazy
@Component
public class OnDemandCliHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnDemandCliHandler.class);

    // repository to fetch entities
    private final ConfigurationEntityRepository configurationEntityRepository;

    private final Set<OnDemandCliGenerator<?>> onDemandCliGenerators;

    private final DeploymentCliCommandRepository deploymentCliCommandRepository;

    /**
     * Marked non-required, so Spring may skip this constructor if its dependencies cannot be
     * resolved.
     */
    @Autowired(required = false)
    public OnDemandCliHandler(ConfigurationEntityRepository configurationEntityRepository,
                              Set<OnDemandCliGenerator<?>> onDemandCliGenerators,
                              final DeploymentCliCommandRepository deploymentCliCommandRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.onDemandCliGenerators = onDemandCliGenerators;
        this.deploymentCliCommandRepository = deploymentCliCommandRepository;
    }

    /**
     * Invoke appropriate on demand CliGenerator and generate CLI.
     *
     * @param configEntity pending cli entity
     * @param actionType   action
     * @param param        repo param to use
     * @param <T>          entity type
     * @return generated cli commands
     */
    public <T extends ConfigEntity> List<CliCommand> generateOnDemandCli(T configEntity, ActionType actionType,
                                                                         RepositoryParam param) {
        // Generator lookup uses the exact runtime class, so a subclass does not match a generator
        // written for its parent type.
        Class<T> entityClass = (Class<T>) configEntity.getClass();

        DeltaGenContext context = new DeploymentDeltaGenContext(configEntity, configurationEntityRepository, param);

        OnDemandCliGenerator<T> cliGenerator = cliGeneratorFor(entityClass);
        String uuid = configEntity.getUuid();

        // Entity types without a registered generator produce no commands rather than an error.
        if (null == cliGenerator) {
            return Collections.emptyList();
        }

        List<CliCommand> commands;
        LOGGER.info("Invoking on-demand cli gen. Action: {}, entityClass: {}", actionType.name(),
                entityClass.getSimpleName());

        switch (actionType) {
            case CREATE:
            case CREATE_CONTAINED:
                commands = cliGenerator.generateCreateCliCommands(configEntity, context);
                break;
            case EDIT:
            case EDIT_CONTAINED:
                // Edit passes the incoming entity as the committed side and the original entity
                // fetched by UUID as the deployed side.
                commands = cliGenerator.generateUpdateCliCommands(configEntity,
                        context.<T>fetchOriginalEntity(entityClass, uuid), context);
                break;
            case DEL:
            case DEL_CONTAINED:
                // Delete works from the original stored entity, not the incoming one.
                commands = cliGenerator.generateDeleteCliCommands(context.<T>fetchOriginalEntity(entityClass, uuid),
                        context);
                break;
            default:
                // Any other action type is a programming error, so it is logged and surfaced as a
                // generic application error.
                LOGGER.error("Unsupported action when invoking OnDemandCliGenerator. Action: {}, entityClass: {}",
                        actionType.name(), entityClass.getSimpleName());
                throw new ApplicationException("GENERAL.unknownError");
        }
        return commands;
    }

    /**
     * Same as {@link #generateOnDemandCli(ConfigEntity, ActionType, RepositoryParam)},
     * but inserts generated commands in DEPLOYING snapshot.
     *
     * @param configEntity pending cli entity
     * @param actionType   action
     * @param param        repo param to use
     * @param <T>          entity type
     */
    public <T extends ConfigEntity> void insertDeployingDeltaCli(T configEntity, ActionType actionType,
                                                                 RepositoryParam param) {
        List<CliCommand> cliCommands = generateOnDemandCli(configEntity, actionType, param);
        // The repository is only called when at least one command was generated.
        if (CollectionUtils.isNotEmpty(cliCommands)) {
            deploymentCliCommandRepository.insertDeployingDeltaCliCommands(cliCommands);
        }
    }

    /**
     * Find the instance of {@link OnDemandCliGenerator} to use for given entity
     * type. Null might be returned, if a generator was not written.
     *
     * @param entityClass entity class
     * @param <T>         entity type
     * @return matching OnDemandCliGenerator
     */
    <T extends ConfigEntity> OnDemandCliGenerator<T> cliGeneratorFor(Class<T> entityClass) {

        // Linear scan over all generators; the first one whose resolved type argument equals the
        // entity class wins, so each type should have only one.
        for (OnDemandCliGenerator<? extends ConfigEntity> gen : onDemandCliGenerators) {
            // Resolves the generic argument from the generator's class; a generator whose type
            // argument cannot be resolved never matches.
            Class<?> clzParamType = GenericTypeResolver.resolveTypeArgument(gen.getClass(), OnDemandCliGenerator.class);
            if (entityClass.equals(clzParamType)) {
                OnDemandCliGenerator<T> entityGenerator = (OnDemandCliGenerator<T>) gen;
                return entityGenerator;
            }
        }
        LOGGER.debug("OnDemandCliGenerator class not found for {}", entityClass.getSimpleName());
        return null;
    }

}

/*
 * For each on-deployment Snort exporter, the handler finds the entity type the exporter handles
 * from its generic parameter. It loads the deployed and deploying entities of that type, keyed by
 * UUID. For each UUID it either regenerates the exporter's data or copies it from the previous
 * deployment. execute walks the union of both UUID sets and skips entities that exist in both and
 * whose deploying copy's predecessor action is DEL. reuseSnortDataFromPreviousDeployment copies
 * data for every deployed entity without comparing versions. Exporters run one after another in
 * list order, and all share one RepositoryParam and one SnortDbOperations.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.BaseSnortExporter;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.OnDeploymentSnortExporter;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

@Component
public class OnDeploymentSnortExportHandler {
    private final Logger logger = LoggerFactory.getLogger(OnDeploymentSnortExportHandler.class);
    /**
     * One RepositoryParam is shared by every repository lookup and every DeploymentDeltaGenContext
     * built here, so deployed objects and dependency lookups are read the same way.
     */
    private final RepositoryParam repositoryParam = RepositoryParam.internal();

    private final List<OnDeploymentSnortExporter> exportersOnDeployment;
    private final SnortDbOperations snortDbOperations;
    private final DeploymentRepository deploymentRepository;
    private final ConfigurationEntityRepository configurationEntityRepository;

    public OnDeploymentSnortExportHandler(List<OnDeploymentSnortExporter> exportersOnDeployment,
                                          SnortDbOperations snortDbOperations,
                                          DeploymentRepository deploymentRepository,
                                          ConfigurationEntityRepository configurationEntityRepository) {
        this.exportersOnDeployment = exportersOnDeployment;
        this.snortDbOperations = snortDbOperations;
        this.deploymentRepository = deploymentRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Method that will recalculate only delta of the data that needs to be packed into Snort configuration.
     * Unchanged data is copied from the previous deployment.
     */
    public void execute() {
        logger.info("Call Snort exporters, marked as OnDeploymentSnortExporter");
        long startTime = System.currentTimeMillis();
        for (OnDeploymentSnortExporter exporter : exportersOnDeployment) {
            // Resolves the concrete type that the exporter's class binds to BaseSnortExporter's
            // type parameter; that class drives both repository queries below.
            Class<ConfigEntity> entityClass = (Class<ConfigEntity>) GenericTypeResolver.resolveTypeArgument(exporter.getClass(),
                    BaseSnortExporter.class);

            // Collectors.toMap without a merge function throws IllegalStateException on a repeated
            // key, so each type may have at most one deployed entity per UUID; the same holds for
            // the deploying map below.
            Map<String, ConfigEntity> deployedEntities = configurationEntityRepository.getAllDeployedObjectsOfType(entityClass, repositoryParam)
                    .stream()
                    .collect(Collectors.toMap(IdEntity::getUuid, e -> e));
            Map<String, ConfigEntity> deployingEntities = deploymentRepository.getAllDeployingEntitiesOfType(entityClass).stream()
                    .collect(Collectors.toMap(IdEntity::getUuid, e -> e));
            // Sets.union is a view that visits a UUID present in both key sets once. Example:
            // deployed {A, B} and deploying {B, C} visit A (deployed only), B (both versions) and
            // C (deploying only, so deployedEntity is null).
            final Set<String> entityUuids = Sets.union(deployedEntities.keySet(), deployingEntities.keySet());
            for (String uuid: entityUuids) {
                ConfigEntity deployedEntity = deployedEntities.get(uuid);
                ConfigEntity deployingEntity = deployingEntities.get(uuid);

                // Skip entities that are being deleted in this deployment
                if (null != deployingEntity && null != deployedEntity
                        && deployingEntity.getPredecessor().getAction().equals(ActionType.DEL)) {
                    continue;
                }

                // The context is built from the deploying entity, which is null when the UUID
                // exists only in the deployed set.
                DeltaGenContext context = new DeploymentDeltaGenContext(deployingEntity, configurationEntityRepository, repositoryParam);
                // The exporter compares the two versions to decide between regenerating and
                // copying; either argument may be null, as the union above shows.
                if (exporter.shouldDataBeRecalculated(deployingEntity, deployedEntity, context)) {
                    // firstNonNull prefers the deploying version and falls back to the deployed
                    // one when the UUID has no deploying row.
                    exportSnortData(entityClass, ObjectUtils.firstNonNull(deployingEntity, deployedEntity), exporter);
                } else {
                    // For a UUID that is only deploying, deployedEntity is null here, so the
                    // exporter's shouldDataBeRecalculated governs whether this branch can be
                    // reached with null.
                    exporter.copyDataFromPreviousDeployment(deployedEntity, snortDbOperations);
                }
            }
        }
        long finishTime = System.currentTimeMillis();
        logger.info("Successfully called all Snort exporters on deployment. It took {} milliseconds ",
                finishTime - startTime);
    }

    /**
     * Method copy data used for OnDeployment snort exports from DEPLOYED table.
     */
    public void reuseSnortDataFromPreviousDeployment() {
        // Unlike execute, deploying versions are ignored and nothing is compared; every deployed
        // entity of each exporter's type has its data copied.
        Stopwatch started = Stopwatch.createStarted();
        for (OnDeploymentSnortExporter exporter : exportersOnDeployment) {
            Class<ConfigEntity> entityClass = (Class<ConfigEntity>) GenericTypeResolver.resolveTypeArgument(exporter.getClass(),
                    BaseSnortExporter.class);
            Collection<ConfigEntity> deployedEntities = configurationEntityRepository.getAllDeployedObjectsOfType(entityClass, repositoryParam);
            deployedEntities.forEach(deployedEntity -> {
                exporter.copyDataFromPreviousDeployment(deployedEntity, snortDbOperations);
            });
        }
        logger.info("Copied on-deployment Snort data from previous deployment in {} ms " ,
                started.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Builds a fresh context for the chosen entity, then runs exportEntity followed by
     * alwaysExecuteWhenPopulating, both with that same context and database operations; the
     * exporter arrives from execute as a raw type.
     */
    private <T extends ConfigEntity> void exportSnortData(Class entityClass, T entity,
                                                          OnDeploymentSnortExporter<T> exporter) {
        logger.info("Exporting EO data for {}({}) to DEPLOYING table", entityClass.getSimpleName(), entity.getUuid());
        DeltaGenContext context = new DeploymentDeltaGenContext(entity, configurationEntityRepository, repositoryParam);
        exporter.exportEntity(entity, snortDbOperations, context);
        exporter.alwaysExecuteWhenPopulating(entity, snortDbOperations, context);
    }

}

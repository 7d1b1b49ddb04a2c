package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentConfigHandler;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.BaseSnortExporter;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.OnDeploymentSnortExporter;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.SnortExporterFactory;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * The handler to receive, process and direct the CREATED, UPDATED or DELETED entity
 * to corresponding Data Exporter.
 */
@Component
@Order(1)
public class SnortDataExporterHandler implements DeploymentConfigHandler {

    private static final Logger logger = LoggerFactory.getLogger(SnortDataExporterHandler.class);
    private static final String NO_EXPORTER_LOG_MSG = "There is no EO Data exporter for {}";

    private final SnortExporterFactory exporterFactory;
    private final DeploymentRepository deploymentRepository;
    private final PostSnortExportDelegateFactory postSnortExportDelegateFactory;
    private final SnortDbOperations snortDbOperations;
    private final NextDeploymentConfigurator deploymentConfigurator;

    @Autowired
    public SnortDataExporterHandler(SnortExporterFactory exporterFactory, DeploymentRepository deploymentRepository,
                                    PostSnortExportDelegateFactory postSnortExportDelegateFactory,
                                    SnortDbOperations snortDbOperations, NextDeploymentConfigurator deploymentConfigurator) {
        this.exporterFactory = exporterFactory;
        this.deploymentRepository = deploymentRepository;
        this.postSnortExportDelegateFactory = postSnortExportDelegateFactory;
        this.snortDbOperations = snortDbOperations;
        this.deploymentConfigurator = deploymentConfigurator;
    }

    @Override
    public <T extends ConfigEntity> void onCreate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        BaseSnortExporter<T> exporter = (BaseSnortExporter<T>) exporterFactory.getExporter(entityClass);
        if (exporter == null) {
            logger.debug(NO_EXPORTER_LOG_MSG, entityClass.getSimpleName());
        } else {
            exportSnortData(exporter, entity, context);
        }
        // Post-export delegates run whether or not an exporter exists, so they see the state after
        // this entity's own export.
        executePostSnortExportDelegates(entityClass,
            handler -> handler.handlePostCreate(entity, context, snortDbOperations));
        // Flags are read after the exporter and delegates have run, since they are what set the
        // context flags checked here.
        updateSnortFlags(entityClass, context);
        // If the entity class has an on-deployment exporter, enable Snort deployment.
        updateFlagsForDeploymentExporters(entityClass);
    }

    @Override
    public <T extends ConfigEntity> void onUpdate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        BaseSnortExporter<T> exporter = (BaseSnortExporter<T>) exporterFactory.getExporter(entityClass);
        if (exporter != null) {
            exportSnortData(exporter, entity, context);
        } else {
            logger.debug(NO_EXPORTER_LOG_MSG, entityClass.getSimpleName());
        }

        // The predecessor is fetched before relationships are walked so each dependent exporter
        // can compare the new entity with the deployed one; it may come from the context graph or
        // from the deployed repository.
        T deployedEntity = getPredecessor(entityClass, entity, context);
        List<IncomingEntityMetadata> incomingRelationships = context.getIncomingEntityMetadataList();
        // Update all relational entities that depend on this entity
        incomingRelationships.forEach(
            relation -> updateRelationships(relation, entity, deployedEntity, context));
        executePostSnortExportDelegates(entityClass,
            handler -> handler.handlePostUpdate(entity, deployedEntity, context, snortDbOperations));
        updateSnortFlags(entityClass, context);
        // If the entity class has an on-deployment exporter, enable Snort deployment.
        updateFlagsForDeploymentExporters(entityClass);
    }

    @Override
    public <T extends ConfigEntity> void onDelete(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        BaseSnortExporter<T> exporter = (BaseSnortExporter<T>) exporterFactory.getExporter(entityClass);
        if (exporter == null) {
            logger.debug(NO_EXPORTER_LOG_MSG, entityClass.getSimpleName());
        } else {
            deleteSnortData(exporter, entity, context);
        }
        executePostSnortExportDelegates(entityClass,
            handler -> handler.handlePostDelete(entity, context, snortDbOperations));
        updateSnortFlags(entityClass, context);
        // If the entity class has an on-deployment exporter, enable Snort deployment.
        updateFlagsForDeploymentExporters(entityClass);
    }

    /**
     * Execute export and log if it failed.
     *
     * @param exporter The exporter to be used for the given data
     * @param entity   The entity to be exported
     * @param context  The context containing information about the exporting
     * @param <T>      The class of the config entity
     */
    private <T extends ConfigEntity> void exportSnortData(BaseSnortExporter exporter, T entity, DeltaGenContext context) {
        // The exporter parameter is raw, so the call compiles for any entity type; the caller must
        // pass an exporter matching the entity's class.
        logger.debug("Start exporting EO Data for {}, using {} exporter", entity.getName(), exporter.getClass().getSimpleName());
        try {
            long startTime = System.currentTimeMillis();
            exporter.exportEntity(entity, snortDbOperations, context);
            long finishTime = System.currentTimeMillis();
            logger.debug("Successfully exported {} in {} milliseconds", entity.getName(), finishTime - startTime);
            // Runs only after a successful export; if the export throws, this step is skipped.
            exporter.alwaysExecuteWhenPopulating(entity, snortDbOperations, context);
        } catch (DataAccessException e) {
            // The full stack trace is logged here because the rethrown exception carries only the
            // generic message key.
            logger.error("Can not insert EO data to the SQLite: {}", ExceptionUtils.getStackTrace(e));
            throw new ApplicationException("GENERAL.unknownError", e, new String[0]);
        }
    }

    /**
     * Remove all the data associated with the given entity
     *
     * @param exporter The exporter to be used for deleting the given data
     * @param entity   The entity to be deleted
     * @param context  The context containing information about the deletion
     * @param <T>      The class of the config entity
     */
    private <T extends ConfigEntity> void deleteSnortData(BaseSnortExporter<?> exporter, T entity,
                                                                    DeltaGenContext context) {
        // Unlike export, a failed removal logs only the entity uuid, not the stack trace.
        try {
            exporter.removeExportedEntity(entity, snortDbOperations, context);
        } catch (DataAccessException e) {
            logger.error("Cannot remove EO data from the SQLite with uuid: {}", entity.getUuid());
            throw new ApplicationException("GENERAL.unknownError", e, new String[0]);
        }
    }

    /**
     * Update related entities with changes in an edited entity.
     *
     * @param affectedMetadata : Provides the relevant data for the relation
     * @param updatedTarget    : The config entity that is being edited
     * @param deployedTarget   : The target before the current deployment
     * @param context          : The delta generation context
     * @param <T>              : The class type of the updated/deployed target
     */
    private <T extends ConfigEntity> void updateRelationships(IncomingEntityMetadata affectedMetadata, T updatedTarget,
                                                              T deployedTarget, DeltaGenContext context) {
        // The dependent's class comes from the relation metadata, not from the updated entity, so
        // it may differ from the class of the entity being edited.
        Class<T> dependentEntityClass = ReflectionsProvider.modelClassFromType(affectedMetadata.getType());
        BaseSnortExporter exporter = (BaseSnortExporter) exporterFactory.getExporter(dependentEntityClass);
        if (exporter == null) {
            logger.debug(NO_EXPORTER_LOG_MSG, dependentEntityClass);
            return;
        }
        // Re-export the dependent entity only if the change affects it.
        if (!exporter.shouldExportOnDependencyChange(affectedMetadata, updatedTarget, deployedTarget, context.getParam())) {
            return;
        }
        // The dependent is loaded by id from the context so the export sees its current, not
        // deployed, state.
        T affectedParent = context.fetchEntityById(dependentEntityClass, affectedMetadata.getId());
        exportSnortData(exporter, affectedParent, context);
    }

    private <T extends ConfigEntity> T getPredecessor(Class<T> entityClass, T entity, DeltaGenContext context) {
        // A predecessor link points to the prior node in the context graph; without one, the
        // deployed copy is looked up by the same uuid.
        if (entity.getPredecessor() != null) {
            T predecessor = (T) entity.getPredecessor().getEndNode();
            return context.fetchEntityById(entityClass, predecessor.getNodeId());
        } else {
            return deploymentRepository.getDeployedObjectByUuid(entityClass, entity.getUuid(), context.getParam());
        }
    }

    private <T extends ConfigEntity> void executePostSnortExportDelegates(Class<T> entityClass, Consumer<PostSnortExportDelegate> delegateFunction) {
        // Every delegate registered for the class is invoked in the order the factory returns
        // them; an empty list means nothing runs.
        postSnortExportDelegateFactory.getPostSnortDelegateFor(entityClass).forEach(delegateFunction);
    }

    /**
     * Enables Snort deployment when the entity class has an on-deployment exporter.
     *
     * @param entityClass : The class of the entity that was changed
     */
    private <T extends ConfigEntity> void updateFlagsForDeploymentExporters(Class<T> entityClass) {
        // Only the presence of an on-deployment exporter matters; it is not invoked here.
        OnDeploymentSnortExporter onDeploymentExporter = exporterFactory.getOnDeploymentExporter(entityClass);
        if (onDeploymentExporter != null) {
            deploymentConfigurator.enableSnortDeployment();
        }
    }

    /**
     * Checks the context flags and enables the corresponding deployments.
     *
     * @param entityClass : The class of the entity that was changed
     * @param context     : The Delta Generation Context
     */
    private <T extends ConfigEntity> void updateSnortFlags(Class<T> entityClass, DeltaGenContext context) {
        // The three flags are independent; any combination may enable several deployments in one
        // call.
        if (context.isSnortExportedFlagUpdateRequired()) {
            deploymentConfigurator.enableSnortObjectExport();
        }
        if (context.isSnortDeploymentFlagUpdateRequired()) {
            deploymentConfigurator.enableSnortDeployment();
        }
        // Only this flag is logged, naming the entity class that triggered policy deployment.
        if (context.isSnortFirewallFlagUpdateRequired()) {
            deploymentConfigurator.enablePolicyDeployment();
            logger.debug("Enabling Policies deployment after export of '{}' entity", entityClass.getSimpleName());
        }
    }
}

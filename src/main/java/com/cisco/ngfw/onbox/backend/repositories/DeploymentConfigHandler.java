package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ConfigEntity;

/**
 * Handles entity create, update and delete events for deployment.
 */
public interface DeploymentConfigHandler {

    /**
     * The order of the Snort Exported data exporter.
     */
    int SNORT_DATA_EXPORTER_HANDLER_ORDER = 1;

    /**
     * The order of the Snort policy Mapping handler.
     */
    int SNORT_MAPPING_HANDLER_ORDER = 2;

    /**
     * The order of the CliCommand generator handler.
     */
    int CLI_COMMAND_GENERATOR_HANDLER_ORDER = SNORT_MAPPING_HANDLER_ORDER + 1;

    /**
     * Invoked after the entity is created by Repository
     *
     * @param entityClass The Entity class
     * @param createdEntity The created Entity passed into into repository for creation
     * @param ctx - DeltaGenContext
     * @param <T>- ConfigEntity
     */
    <T extends ConfigEntity> void onCreate(
            Class<T> entityClass,
            T createdEntity,
            CrudDeltaGenContext ctx);

    /**
     * Invoked after the entity is updated by Repository
     *
     * @param entityClass The Entity class
     * @param updatedEntity The updated Entity
     * @param ctx The DeltaGenContext
     * @param <T> The ConfigEntity
     */
    <T extends ConfigEntity> void onUpdate(
            Class<T> entityClass,
            T updatedEntity,
            CrudDeltaGenContext ctx);

    /**
     * Invoked after the entity is deleted by Repository
     *
     * @param entityClass The Entity class
     * @param deletedEntity The Entity deleted in repository.
     * @param ctx Updateable{@link DeltaGenContext}
     * @param <T>  The ConfigEntity
     */
    <T extends ConfigEntity> void onDelete(
            Class<T> entityClass,
            T deletedEntity,
            CrudDeltaGenContext ctx);

}

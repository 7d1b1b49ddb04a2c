package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.models.ManagementEntity;

/**
 * Facade for storing registered Entities which need to be preserved when onbox image upgrade happens.
 *
 */

public interface PreservedEntitiesRegistry {

    /**
     * Registers entities for backup & restore(import), using {@link DefaultEntityPreserveBehavior}
     * @param entitiesToPreserve entities which needs to be backed up & restored(imported).
     */
    void register(Class<? extends ManagementEntity>... entitiesToPreserve);

    /**
     * Registers entity for backup or export, using {@link EntityPreserveBehavior}, which takes care of import/delete.
     * @param entityClass class of the entity to be imported
     * @param preserveBehavior behavior to be used while importing the entity.
     * @return {@link PreservedEntitiesRegistry}.
     */
    <T extends ManagementEntity> PreservedEntitiesRegistry register(Class<T> entityClass,
                                                                    EntityPreserveBehavior<T> preserveBehavior);

    /**
     * Exports registered entities into a JSON file
     */
    void exportEntities();

    /**
     * Imports registered entities from a JSON file
     */
    void importEntities();
}

package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.models.ManagementEntity;

/**
 * {@link EntityPreserveBehavior} is an interface exposing two functions for importing and deleting.
 * 
 * This concept is required for some entities when there are special rules required for it, which needs to be executed while the
 * entities are being imported, instead of other normal entities which can be imported just by simple creation.
 *
 */
public interface EntityPreserveBehavior<T extends ManagementEntity> {

    /**
     * Imports or restores entity of class type T, can be done directly using repository, or by any other means depending on the requiredment of entity.
     */
    void importEntity(T entity);

    /**
     * Deletes all instances(or resets by any other means depending on the requiredment of entity) of associated entity handled by this behavior.
     */
    void deleteAllHandledEntities();
}

/*
 * Carries what one diff run needs: the entity's name, the kind of change, its class and both
 * versions. The fields are public and final and are stored exactly as passed, with no null checks.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.models.IdEntity;

public class EntityDiffInput {

    public final String entityName;
    public final EntityDiffType type;
    public final Class<? extends IdEntity> entityClass;
    public final IdEntity originalEntity;
    public final IdEntity updatedEntity;

    public EntityDiffInput(String entityName, EntityDiffType type, Class<? extends IdEntity> entityClass,
            IdEntity originalEntity, IdEntity updatedEntity) {
        this.entityName = entityName;
        this.type = type;
        this.entityClass = entityClass;
        this.originalEntity = originalEntity;
        this.updatedEntity = updatedEntity;
    }

    public enum EntityDiffType {
        CREATE, UPDATE, DELETE
    }
}

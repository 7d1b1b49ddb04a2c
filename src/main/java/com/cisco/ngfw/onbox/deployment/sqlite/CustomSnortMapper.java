/*
 * Defines per-entity hooks run with a DeltaGenContext on create, update and delete. By default no
 * mapping is resolved at deployment, and the entity's own uuid serves as the root id.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.springframework.core.GenericTypeResolver;

public interface CustomSnortMapper<E extends ConfigEntity> {

    void handleCreate(E entity, DeltaGenContext context);

    void handleUpdate(E entity, DeltaGenContext context);

    void handleDelete(E entity, DeltaGenContext context);

    default boolean resolveMappingOnDeployment() {
        return false;
    }

    default Class<E> getEntityClass() {
        // Resolves E from the type argument that the implementing class binds for
        // CustomSnortMapper. Spring returns null when that argument cannot be resolved.
        return (Class<E>) GenericTypeResolver.resolveTypeArgument(getClass(), CustomSnortMapper.class);
    }
    
    default String getExpectedRootIdForMappedObjects(E entity) {
        return entity.getUuid();
    }

}

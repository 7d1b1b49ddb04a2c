/*
 * Validation context for composite entities whose three lookups (all of a class, by UUID, by name)
 * each return null whatever the arguments, so a validator using it gets no stored entities to
 * compare against.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

public class CompositeEntityValidationContext extends BaseValidationContext {
    @Override
    public <T extends IdEntity>Collection<T> getAll(Class<T> entityClass,  ContextParam param) {
        return null;
    }

    @Override
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, ContextParam param) {
        return null;
    }

    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, ContextParam param) {
        return null;
    }
}

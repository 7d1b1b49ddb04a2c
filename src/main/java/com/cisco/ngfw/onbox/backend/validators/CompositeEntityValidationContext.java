/*
 * A validation context whose four lookups all return null, so a composite validator that searches
 * by class, UUID or name through it finds nothing. Only the request param held by the base class
 * carries information.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public class CompositeEntityValidationContext 
        extends BaseValidationContext {


    @Override
    public <T extends IdEntity> Collection<T> getAll(Class<T> entityClass, ContextParam param) {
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

    @Override
    public <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityClass, String name, @NotNull ContextParam param) {
        return null;
    }


}

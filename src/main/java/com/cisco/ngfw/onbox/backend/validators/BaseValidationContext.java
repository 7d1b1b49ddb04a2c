/*
 * Base for validation contexts: it holds the RepositoryParam of the current request and declares
 * lookups by class, UUID and name that each subclass implements.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public abstract class BaseValidationContext {
    
    /**
     * Null until setParam is called; isInternalRequest then reports false.
     */
    private RepositoryParam param;
    
    /**
     * Package-private in the base type, so only code in this package can call it through
     * BaseValidationContext; a subclass may widen it to public.
     */
    abstract <T extends IdEntity> Collection<T> getAll (@NotNull Class<T> entityClass, @NotNull ContextParam param);
    
    public abstract <T extends IdEntity> T getObjectByUuid (Class<T> entityClass, String uuid, @NotNull ContextParam param);
    
    public abstract <T extends IdEntity> T getObjectByName (Class<T> entityClass, String name, @NotNull ContextParam param);
    
    public abstract <T extends IdEntity> Collection<T> getObjectsByName (Class<T> entityClass, String name, @NotNull ContextParam param);

    public RepositoryParam getParam() {
        return param;
    }

    public void setParam(RepositoryParam param) {
        this.param = param;
    }

    /**
     * True when the request comes from the application itself rather than from a client.
     */
    public boolean isInternalRequest() {
        return param != null && param.isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL);
    }
}

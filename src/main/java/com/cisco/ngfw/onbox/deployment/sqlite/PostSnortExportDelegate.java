/*
 * Base for per-entity-type hooks that run after a create, update or delete has been exported, each
 * given the entity, a CrudDeltaGenContext and the BaseDbOperations to write with. The class bound
 * to T is how PostSnortExportDelegateFactory groups subclasses.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PostSnortExportDelegate<T extends ConfigEntity> {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    public abstract void handlePostCreate(T entity, CrudDeltaGenContext context, BaseDbOperations dbOperations);
    /**
     * On update, the previous version is passed alongside the new one so the hook can compare
     * them.
     */
    public abstract void handlePostUpdate(T entity, T previousEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations);
    public abstract void handlePostDelete(T entity, CrudDeltaGenContext context, BaseDbOperations dbOperations);

}

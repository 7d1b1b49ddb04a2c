/*
 * Serves the single bootstrap job history record from NGFWCache under the key
 * "BootstrapJobHistory" while StartupTasks.done() is false, and defers to the supplied entity
 * service callable once it is true. Writes made during bootstrap therefore land in the cache and
 * can be read back by UUID or in a list before the flag is set. After the flag is set, every
 * method returns what the callable returns.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BootstrapJobHistory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BootstrapJobHistoryServiceDelegate implements EntityServiceDelegate<BootstrapJobHistory> {

    @Autowired
    NGFWCache ngfwCache;

    @Override
    public BootstrapJobHistory getObjectByUuid(@NotNull Class<BootstrapJobHistory> entityClass,
                                               @NotEmpty String uuid,
                                               @NotNull ServiceParam param,
                                               NgfwCallable<BootstrapJobHistory> entityService) throws NGFWApplicationException {
        // Before startup is done, a lookup succeeds only when the cached record's UUID matches
        // ignoring case; an empty cache or a different UUID throws the not-found error carrying
        // the requested UUID.
        if (!StartupTasks.done()) {
            BootstrapJobHistory bootstrapJobHistoryEntity = (BootstrapJobHistory) ngfwCache.getKey("BootstrapJobHistory");
            if(null!=bootstrapJobHistoryEntity && bootstrapJobHistoryEntity.getUuid().equalsIgnoreCase(uuid)) {
                return bootstrapJobHistoryEntity;
            }
            throw new NGFWApplicationException(new ApplicationException("VAL.entityNotFoundWithUuid", new String[]{uuid}));
        } else {
            return entityService.call();
        }
    }

    /**
     * Before startup is done, the list holds at most the one cached record.
     */
    public EntityList<BootstrapJobHistory> getAll(@NotNull Class<BootstrapJobHistory> entityClass,
                                                  Collection<String> sortBy,
                                                  Long skip,
                                                  Long limit,
                                                  @NotNull ServiceParam serviceParam,
                                                  NgfwCallable<EntityList<BootstrapJobHistory>> entityService) throws NGFWApplicationException {
        if (!StartupTasks.done()) {
            BootstrapJobHistory bootstrapJobHistory = (BootstrapJobHistory) ngfwCache.getKey("BootstrapJobHistory");
            // If nothing is cached yet, this returns an empty list. Sorting and paging arguments are
            // ignored here.
            List<BootstrapJobHistory> entities = bootstrapJobHistory == null ? Collections.emptyList()
                    : Collections.singletonList(bootstrapJobHistory);
            EntityList<BootstrapJobHistory> entityList = new EntityList();
            entityList.setEntities(entities);
            return entityList;
        }
        else {
            return entityService.call();
        }
    }

    @Override
    public BootstrapJobHistory update(@NotNull Class<BootstrapJobHistory> entityClass,
                                      @NotNull BootstrapJobHistory object,
                                      @NotNull ServiceParam serviceParam,
                                      NgfwCallable<BootstrapJobHistory> entityService) throws NGFWApplicationException {
        // Before startup is done, the object replaces any earlier cached record and the callable
        // is not invoked, so the same object is returned.
        if(!StartupTasks.done()) {
            ngfwCache.setKey("BootstrapJobHistory", object);
        } else {
            object = entityService.call();
        }
        return object;
    }
}

/*
 * Implements NGFWSyncer by looking up the syncer for an entity's class in SyncerFactory and
 * calling its create, edit or delete sync with the object and any extra arguments.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The perl syncer implementation. This class is essentially a delegator that calls the relevant {@link BaseSyncer} for
 * the incoming delta.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PerlSyncer implements NGFWSyncer {

    /**
     * Injected by Spring; the Scope setting uses a class-based proxy, so callers hold a proxy
     * subclass of PerlSyncer rather than the instance itself.
     */
    @Autowired
    SyncerFactory syncerFactory;

    @Override
    public <T extends Entity> void create(@NotNull Class<T> entityClass, @NotNull T createdObject, Object... args) {
        // The lookup is repeated on each call, and the cast to BaseSyncer<T, ?> is unchecked, so
        // it relies on the factory returning the syncer registered for entityClass.
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        objectSyncer.syncCreate(createdObject, args);
    }

    @Override
    public <T extends Entity> void update(@NotNull Class<T> entityClass, @NotNull T updatedObject, Object... args) {
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        objectSyncer.syncEdit(updatedObject, args);
    }

    @Override
    public <T extends Entity> void delete(@NotNull Class<T> entityClass, @NotNull T deletedObject, Object... args) {
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        objectSyncer.syncDelete(deletedObject, args);
    }
}

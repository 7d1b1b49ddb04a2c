/*
 * Routes create, update and delete requests for an entity to the syncer registered for that
 * entity's class, and is registered as a bean only when the default-platform profile is active.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.PlatformSyncer;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("default-platform")
@Component 
/**
 * The default platform syncer - calls the syncer for the passed entity type
 */
public class DefaultPlatformSyncer extends PlatformSyncer{
    
    @Autowired
    SyncerFactory syncerFactory;

    @Override
    public <T extends Entity> void create(@NotNull Class<T> entityClass, @NotNull T createdObject, Object... args) {
        // The factory lookup is keyed by entityClass alone, and the extra args pass through
        // untouched to the syncer.
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        objectSyncer.syncCreate(createdObject, args);
    }

    @Override
    public <T extends Entity> void update(@NotNull Class<T> entityClass, @NotNull T updatedObject, Object... args) {
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        // Edits map to syncEdit; the lookup is repeated on each call, so nothing is cached here.
        objectSyncer.syncEdit(updatedObject, args);
    }

    @Override 
    public <T extends Entity> void delete(@NotNull Class<T> entityClass, @NotNull T deletedObject, Object... args) {
        BaseSyncer<T, ?> objectSyncer = (BaseSyncer<T, ?>) syncerFactory.get(entityClass);
        objectSyncer.syncDelete(deletedObject, args);
    }
}

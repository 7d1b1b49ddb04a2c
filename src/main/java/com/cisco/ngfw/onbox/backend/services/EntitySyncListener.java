package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;

/**
 * An extension point that allows other components to
 * respond to sync edits that affect certain kinds of entities.
 */
public interface EntitySyncListener {
    /**
     * Called on a successful sync edit of an entity whose type is
     * in the list returned by {@link #acceptsEntityTypes()}.
     * 
     * @param entity
     *      The entity that was changed
     */
    public <T extends Entity> void onSyncEdit(T entity);

    /**
     * @return
     *      the list of entity classes this listener would
     *      like to be notified about
     */
    public List<Class<? extends Entity>> acceptsEntityTypes();
}

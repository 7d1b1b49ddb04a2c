/*
 * Keeps every EntitySyncListener bean and finds the first one whose accepted entity types contain
 * a given class.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class EntitySyncListenersRegistry {
    private final List<EntitySyncListener> listeners;

    @Autowired
    EntitySyncListenersRegistry(final List<EntitySyncListener> eventListeners) {
        // A null injected list becomes empty, so each lookup then returns an empty Optional.
        this.listeners = Optional.ofNullable(eventListeners)
                .orElse(Collections.emptyList());
    }

    <T extends Entity> Optional<EntitySyncListener> entitySyncListenerFor(final Class<T> entityClazz) {
        // Matches only classes listed exactly, and list order decides which listener wins when
        // several accept the class.
        return this.listeners.stream()
                .filter(l -> l.acceptsEntityTypes().contains(entityClazz))
                .findFirst();
    }
}

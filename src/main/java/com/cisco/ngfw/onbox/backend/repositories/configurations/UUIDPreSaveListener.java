package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.uuid.Generators;

import java.util.Collection;
import java.util.UUID;

import org.neo4j.ogm.session.event.Event;
import org.neo4j.ogm.session.event.EventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns a time-based UUID to entities that are saved without one.
 */
public class UUIDPreSaveListener implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger(UUIDPreSaveListener.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.neo4j.ogm.session.event.EventListener#onPreSave(org.neo4j.ogm.session
     * .event.Event)
     */
    @Override
    public void onPreSave(Event event) {
        // Errors are logged rather than rethrown, so the save still goes ahead and the entity may
        // be stored without a UUID.
        try {
            assignUuid(event);
        } catch (NGFWApplicationException e) {
            logger.error("Failed to assign UUID to object");
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.neo4j.ogm.session.event.EventListener#onPostSave(org.neo4j.ogm.session
     * .event.Event)
     */
    @Override
    public void onPostSave(Event event) {
        // we don't do anything here but we still need to implement this method
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.neo4j.ogm.session.event.EventListener#onPreDelete(org.neo4j.ogm.session
     * .event.Event)
     */
    @Override
    public void onPreDelete(Event event) {
        // we don't do anything here but we still need to implement this method
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.neo4j.ogm.session.event.EventListener#onPostDelete(org.neo4j.ogm.session
     * .event.Event)
     */
    @Override
    public void onPostDelete(Event event) {
        // we don't do anything here but we still need to implement this method
    }

    private void assignUuid(Event event) throws NGFWApplicationException {
        // Handles either a single IdEntity or a collection. Other objects, and non-IdEntity
        // elements inside a collection, are left untouched.
        if (event.getObject() instanceof IdEntity) {

            IdEntity entity = (IdEntity) event.getObject();
            // An existing UUID is never overwritten, so re-saving an entity keeps its identity.
            if (entity.getUuid() == null) {
                // A time-based (version 1) UUID is used, so its value encodes the generation time.
                UUID uuid = Generators.timeBasedGenerator().generate();
                entity.setUuid(uuid.toString());
            }

        } else if (event.getObject() instanceof Collection) {

            Collection<?> entityCollection = (Collection<?>) event.getObject();
            // Null elements fail the instanceof check and are skipped. Elements that are
            // themselves collections are not traversed.
            for (Object entity : entityCollection) {

                if (entity instanceof IdEntity) {

                    IdEntity idEntity = (IdEntity) entity;
                    if (idEntity.getUuid() == null) {
                        UUID uuid = Generators.timeBasedGenerator().generate();
                        idEntity.setUuid(uuid.toString());
                    }
                }
            }
        }
    }
}

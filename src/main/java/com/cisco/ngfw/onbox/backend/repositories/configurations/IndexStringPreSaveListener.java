/*
 * Neo4j OGM event listener that rebuilds the searchable index string of configuration entities
 * just before they are saved. onPreSave accepts either a single entity or a collection and skips
 * classes on the excluded list. It stores the computed index string with all whitespace removed.
 * Post-save, pre-delete and post-delete events do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.ngfw.utils.EntityIndexUtils;

import java.util.Collection;

import org.neo4j.ogm.session.event.Event;
import org.neo4j.ogm.session.event.EventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PreSave listener to generate the index string
 * of {@link ConfigEntity}
 */
public class IndexStringPreSaveListener implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger(IndexStringPreSaveListener.class);

    @Override
    public void onPreSave(Event event) {
        // An NGFWApplicationException is logged rather than rethrown, so the save still proceeds.
        // In a collection, any entities after the failing one are left as they were.
        try {
            generateIndexString(event);
        } catch(NGFWApplicationException e) {
            logger.error("Unable to generate index string", e);
        }
    }

    @Override
    public void onPostSave(Event event) {

    }

    @Override
    public void onPreDelete(Event event) {

    }

    @Override
    public void onPostDelete(Event event) {

    }

    protected void generateIndexString(Event event) throws NGFWApplicationException {
        // Objects that are not ConfigEntity instances, including such members of a collection, are
        // passed over untouched.
        if (event.getObject() instanceof ConfigEntity) {
            ConfigEntity entity = ((ConfigEntity)event.getObject());
            generateIndexString(entity);
        } else if (event.getObject() instanceof Collection) {
            Collection entityCollection = ((Collection) event.getObject());
            for (Object entity : entityCollection) {
                if (entity instanceof ConfigEntity) {
                    generateIndexString(((ConfigEntity)entity));
                }
            }
        }
    }

    protected void generateIndexString(ConfigEntity entity) {
    	boolean isAllowedClassForIndexing = EntityIndexUtils.isIndexableClass(EntityIndexUtils.EXCLUDED_ENTITY_CLASSES,
    			entity, false);
    		if (isAllowedClassForIndexing) {
        		// Every run of whitespace is removed, so "a b\tc" becomes "abc" and searches match
        		// against a space-free string.
        		entity.setIndexString(EntityIndexUtils.toIndexString(entity).replaceAll("\\s+", ""));
			}
        
    }
}

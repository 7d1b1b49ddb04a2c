/*
 * Fills in a searchable index string on config entities just before they are created or updated.
 * Both hooks share one path: only ConfigEntity instances are handled, classes on the exclusion
 * list are left alone, and every whitespace character is removed from the computed string. Any
 * exception is logged and swallowed, so a failure leaves the index string unchanged and the save
 * goes ahead.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.repositories.NgfwEntityDbActionListener;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.ngfw.utils.EntityIndexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Generates the index string of a config entity before it is created or updated.
 */
@Component
public class IndexStringPreSaveListenerEntity implements NgfwEntityDbActionListener {
    private static final Logger logger = LoggerFactory.getLogger(IndexStringPreSaveListenerEntity.class);

    private void onPreSave(IdEntity idEntity) {
        try {
            // Other IdEntity types pass through untouched.
            if (idEntity instanceof ConfigEntity) {
                ConfigEntity entity = (ConfigEntity) idEntity;
                generateIndexString(entity);
            }
        }
        catch (Exception e) {
            // Swallowing the exception keeps indexing problems from aborting the create or update.
            logger.error("Unable to generate index string", e);
        }
    }

    @Override
    public void onPreCreate(IdEntity idEntity) {
        onPreSave(idEntity);
    }

    @Override
    public void onPreUpdate(IdEntity idEntity) {
        onPreSave(idEntity);
    }

    /**
     * Sets the index string of an indexable entity
     *
     * @param entity one to process
     */
    private void generateIndexString(ConfigEntity entity) {
        boolean isAllowedClassForIndexing = EntityIndexUtils.isIndexableClass(EntityIndexUtils.EXCLUDED_ENTITY_CLASSES, entity, false);
        // Excluded classes keep whatever index string they already had.
        if (isAllowedClassForIndexing) {
            // remove whitespace
            entity.setIndexString(EntityIndexUtils.toIndexString(entity).replaceAll("\\s+", ""));
        }
    }
}

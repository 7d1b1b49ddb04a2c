/*
 * Gives each entity a fresh time-based UUID string just before creation, replacing any uuid it
 * already has. No update hook is defined here, so existing uuids are not touched on save. A
 * generation failure is only logged, and the entity is saved with its previous uuid.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.repositories.NgfwEntityDbActionListener;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.uuid.Generators;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 0) // runs before listeners with a higher order
public class UUIDPreSaveListenerEntity implements NgfwEntityDbActionListener {
    private static final Logger logger = LoggerFactory.getLogger(UUIDPreSaveListenerEntity.class);

    @Override
    public void onPreCreate(IdEntity idEntity) {
        try {
            UUID uuid = Generators.timeBasedGenerator().generate();
            idEntity.setUuid(uuid.toString());
        } catch (Exception e) {
            logger.error("Failed to assign UUID to object", e);
        }
    }
}

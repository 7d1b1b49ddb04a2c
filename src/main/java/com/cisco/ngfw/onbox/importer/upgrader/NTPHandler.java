/*
 * Decides the fate of an imported NTP entity from its uuid and its source release. For 6.1.0
 * configurations every entity is kept, and any entity whose uuid differs from one fixed uuid is
 * given a second fixed uuid. For other releases, the entity with that first uuid is dropped by
 * returning null, because the log says it is created at bootstrap; all other entities are returned
 * unchanged. Neither path calls the superclass transformObject.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NTP;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("NTPHandler")
public class NTPHandler extends ManagementEntityHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(NTPHandler.class);

    @Override
    public <T extends Entity> T transformObject( Class<T> entityClass,
                                                 T entity, 
                                                 String originalSwVersion,
                                                 Map<String, UpgradeHandler> handlersMap,
                                                 IdEntityImportContext context, 
                                                 ImporterParam param)
                                                 throws NGFWApplicationException {
        
        // Precondition: only NTP entities are passed in; any other type throws ClassCastException.
        NTP incomingNTP = (NTP) entity;
        
        if (originalSwVersion.startsWith("6.1.0")) { 
            // equals is called on the literal, so a null uuid counts as different and receives the
            // replacement uuid.
            if (!("954f490f-7e76-11e5-bfa4-bbacca2d71bc".equals(incomingNTP.getUuid()))) {
                incomingNTP.setUuid("00000004-0000-0000-0000-000000000002");
            }
            // The early return keeps 6.1.0 entities, including the one with the first fixed uuid,
            // out of the drop check below.
            return (T) incomingNTP;
        }
       
        //any other version
        if (incomingNTP.getUuid().equals("954f490f-7e76-11e5-bfa4-bbacca2d71bc")) {
            LOGGER.debug("Object will be created at bootstrap and does not need to be imported " + entityClass.getSimpleName());
            return null;
        } else {
            // The original reference is returned without any changes.
            return entity;
        }
    }

}

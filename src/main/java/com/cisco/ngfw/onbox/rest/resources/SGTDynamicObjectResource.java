/*
 * Returns SGT dynamic objects with each object's tag set replaced by the filled-out entries from
 * SecurityGroupTagEntityService, for both list and single lookups. A SQLException from that lookup
 * becomes an NGFWApplicationException wrapping an ApplicationException with the same message.
 * Before the single lookup, the uuid "default" is replaced by getDefaultUuid().
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.SecurityGroupTagEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SGTDynamicObject;
import com.cisco.ngfw.onbox.models.SecurityGroupTagEntry;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SGTDynamicObjectResource extends ConfigEntityResource<SGTDynamicObject> {

    @Autowired
    SecurityGroupTagEntityService securityGroupTagEntityService;

    @Override
    protected EntityList<SGTDynamicObject> getEntities(Class<SGTDynamicObject> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // The result of getAll is dereferenced without a null check, and each object is changed in
        // place, so the returned list holds the enriched objects.
        EntityList<SGTDynamicObject> dynamicObjects = configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
        for (SGTDynamicObject dynamicObject : dynamicObjects.getEntities()) {
            try {
                // The first SQLException stops the whole listing, and objects earlier in the page
                // have already had their tags replaced.
                Set<SecurityGroupTagEntry> filledOutEntries = securityGroupTagEntityService.findFilledOutSGTEntries(dynamicObject.getTags());
                dynamicObject.setTags(filledOutEntries);
            } catch (SQLException e) {
                throw new NGFWApplicationException(new ApplicationException(e.getMessage()));
            }
        }
        return dynamicObjects;
    }

    @Override
    protected SGTDynamicObject getEntity(Class<SGTDynamicObject> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // uuid must be non-null here, because equals is called on it.
        if (uuid.equals("default")) {
            uuid = getDefaultUuid();
        }
        SGTDynamicObject dynamicObject = configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
        try {
            // The object returned by getObjectByUuid is dereferenced without a null check before
            // its tags are replaced.
            Set<SecurityGroupTagEntry> filledOutEntries = securityGroupTagEntityService.findFilledOutSGTEntries(dynamicObject.getTags());
            dynamicObject.setTags(filledOutEntries);
        } catch (SQLException e) {
            throw new NGFWApplicationException(new ApplicationException(e.getMessage()));
        }
        return dynamicObject;
    }
}

/*
 * REST resource for active user sessions that forwards list and delete requests to the operational
 * entity service. Listing passes sorting and paging arguments straight through, and deletion
 * targets one entity by uuid.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ActiveUserSessions;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link ActiveUserSessions} REST Api resource class.
 *
 */
@Component
@Scope("prototype")
public class ActiveUserSessionsResource<T extends ActiveUserSessions> extends OperationalEntityResource<T> {

    /**
     * The {@link OperationalEntityService} to manage entities
     */
    @Autowired
    protected OperationalEntityService operationalEntityService;

    /**
     * Returns the page chosen by sortBy, skip and limit as the operational service builds it; a
     * lookup failure surfaces as NGFWApplicationException.
     */
    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return operationalEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
            // Uses the resource's own parameters from getServiceParam() for the delete call, not
            // the serviceParam argument.
            operationalEntityService.delete(entityClass, uuid, getServiceParam());
    }
}

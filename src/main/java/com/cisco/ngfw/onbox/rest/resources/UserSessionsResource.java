/*
 * Serves user sessions through the generic entity resource. Lists and single lookups come from the
 * sessions service, deleting a session logs the user out, and creating or updating a session is
 * refused with 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.UserSessionsEntityService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UserSession;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * User session resource handles the logical operations for SessionEntity object modification and query.
 *
 * @see com.cisco.ngfw.onbox.models.UserSession
 */
@Component
@Scope("prototype")
public class UserSessionsResource extends EntityResource<UserSession> {

    /**
     * Backs every operation this resource allows.
     */
    @Autowired
    private UserSessionsEntityService userSessionsService;

    protected EntityList<UserSession> getEntities(Class<UserSession> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {

        // The entity class and service parameter are ignored; sort keys, limit and skip are handed
        // straight to the sessions service.
        return userSessionsService.getAll(sortBy, limit, skip);
    }

    @Override
    protected UserSession getEntity(Class<UserSession> entityClass, String id, ServiceParam serviceParam) throws NGFWApplicationException {
        // Looks up one session by the id from the request.
        return userSessionsService.getASession(id);
    }

    @Override
    protected UserSession createEntity(Class<UserSession> entityClass, UserSession entity, ServiceParam serviceParam) throws NGFWApplicationException {
        // Sessions cannot be created or changed through this resource, so create and update both
        // fail with 405 Method Not Allowed.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected UserSession updateEntity(Class<UserSession> entityClass, UserSession entity, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<UserSession> entityClass, String id, ServiceParam serviceParam) throws NGFWApplicationException {
        // Deleting a session logs out with the given id rather than removing a stored entity.
        userSessionsService.logOutUser(id);
    }
}

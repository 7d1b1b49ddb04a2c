/*
 * Handles REST list, read, create, update and delete for local users. Reads go through the
 * configuration entity service, and writes go through a UsersService. Before each write the MGMT
 * service type is checked, and the call answers 403 Forbidden when it would add a management
 * account, change one belonging to someone else, or remove one. Reads skip these checks. The
 * resource is prototype scoped, so each lookup gets a new instance.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.services.DefaultUsersServiceImpl;
import com.cisco.ngfw.onbox.services.UsersService;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource to manage local users. Management users cannot be created or deleted here.
 */
@Component
@Scope("prototype")
public class UserResource extends ConfigEntityResource<User> {

    /**
     * Used directly for reads and for the checks that load stored users.
     */
    public ConfigurationEntityService configEntityService;
    private UsersService usersService;

    /**
     * Optional: when a UsersService bean exists, Spring calls this after the constructor and
     * replaces the default service.
     */
    @Autowired(required = false)
    public void setUsersService(UsersService usersService) {
        this.usersService = usersService;
    }

    /**
     * Starts with a default UsersService that wraps the same entity service, so writes still work
     * when no UsersService bean is injected.
     */
    @Autowired
    public UserResource(ConfigurationEntityService configurationEntityService) {
        this.usersService = new DefaultUsersServiceImpl(configurationEntityService);
        this.configEntityService = configurationEntityService;
    }

    /**
     * Ignores cls and always lists User.class, passing paging and embedded fields to the entity
     * service unchanged.
     */
    protected EntityList<User> getEntities(
            Class<User> cls, Collection<String> fieldsToBeEmbeded, Long pageNumber, Long pageSize, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return this.configEntityService.getAll(
                User.class, fieldsToBeEmbeded, pageNumber, pageSize, serviceParam);
    }

    @Override
    protected User getEntity(Class<User> cls, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        return this.configEntityService.getObjectByUuid(cls, uuid, serviceParam);
    }

    @Override
    protected User createEntity(Class<User> cls, User entity, ServiceParam serviceParam)
            throws NGFWApplicationException {
    	//User admin(mgmt user) cannot be added via APIs. 
    	if(UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {
    		throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
    	}
        return usersService.create(entity, serviceParam);
    }

    @Override
    protected User updateEntity(Class<User> cls, User entity, ServiceParam serviceParam)
            throws NGFWApplicationException {
    	// True when the service parameter's user-name id equals the entity uuid; only then may the
    	// payload carry MGMT or target a stored MGMT user.
    	boolean isSameUser = serviceParam.getUserNameId().equals(entity.getUuid());

    	// A missing name is always rejected, and another user's payload may not include MGMT.
    	if(entity.getName() == null || (!isSameUser && UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)))
    		throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);

    	// Also loads the stored record, so an update cannot strip MGMT from an existing management
    	// user; an entity with no uuid skips this lookup.
    	if(!isSameUser && entity.getUuid() != null) {
    		User existing = this.configEntityService.getObjectByUuid(User.class, entity.getUuid(), serviceParam);
    		if(existing != null && UserUtils.containsUserServiceType(existing, UserServiceType.MGMT)) {
    			throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
    		}
    	}

        return usersService.update(entity, serviceParam);
    }

    /**
     * Loads the user first. An unknown uuid passes the check, and the delete still goes to the
     * service.
     */
    protected void deleteEntity(Class<User> cls, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        User user = this.configEntityService.getObjectByUuid(User.class, uuid, serviceParam);

        //Avoid mgmt user deletion
        if(user != null && UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
        	throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
        }

        usersService.delete(uuid, serviceParam);
    }

}

package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Command;
import com.cisco.ngfw.onbox.rest.auth.NgfwAccessTokenAuth;

import java.util.Collection;
import java.util.concurrent.Semaphore;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Command is an operational entity resource that only supports creation.
 * A limit is enforced on how many calls to the create method can execute concurrently.
 * 
 */
@Component
@Scope("prototype")
public class CommandResource extends OperationalEntityCreateOnlyResource<Command> {
    private static Logger logger = LoggerFactory.getLogger(CommandResource.class);
    /**
     * At most two create calls run at once across all instances, because the semaphore is static.
     */
    private static final int numberOfPermitsAllowed = 2;

    @Autowired
    private OperationalEntityService operationalEntityService;
    
    /**
     * A fair semaphore, but tryAcquire never waits, so fairness does not order rejected callers.
     */
    private static Semaphore semaphore = new Semaphore(numberOfPermitsAllowed, true);

    /**
     * The create executes only if a permit is available, i.e. fewer than 2 create requests are
     * ongoing. Otherwise the request fails with an HTTP 429 Too Many Requests error.
     */
    @Override
    protected Command createEntity(Class<Command> entityClass, Command object, ServiceParam serviceParam) throws NGFWApplicationException {
        Command command = null;
        // Rejects at once with 429 instead of blocking when both permits are taken.
        if(!semaphore.tryAcquire()) {
            logger.debug("Too many concurrent requests, request rejected. Maximum allowed is: " + numberOfPermitsAllowed);
            throw new ResourceException(Status.CLIENT_ERROR_TOO_MANY_REQUESTS);
        }
        try {

            command = operationalEntityService.create(entityClass, object, serviceParam);
        } finally {
            logger.debug("Released the permit.");
            // Released in finally so a failing create cannot leak a permit; the release is reached
            // only after a successful acquire.
            semaphore.release();
        }

        return command;
    }
    
    @Override
    protected ServiceParam getServiceParam() {
    	// pass the caller's role id on to the service

    	ServiceParam serviceParam = super.getServiceParam();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	String roleId = getUserRoleIdFromAuth(auth);
    	serviceParam.userRoleId(roleId);
    	return serviceParam;
    }
    
    /**
     * Returns null for a missing or unknown authentication type, and for an anonymous token with
     * zero or several authorities.
     */
    protected String getUserRoleIdFromAuth(Authentication auth) {
		String roleId = null;
        if(auth instanceof NgfwAccessTokenAuth) {
        	roleId = ((NgfwAccessTokenAuth)auth).getParsedToken().getUserRole();
        } else if(auth instanceof AnonymousAuthenticationToken) {
        	// use the name of the authority only when there is exactly one
        	Collection<? extends GrantedAuthority> gauths = auth.getAuthorities();
        	if(gauths != null && gauths.size() == 1) {
        		roleId = gauths.iterator().next().getAuthority();
        	}
        } else if(auth != null) {
        	logger.error("Unknown Authentication type {} : {}", auth.getClass().getName(), auth.toString());
        }
        return roleId;
    }
}

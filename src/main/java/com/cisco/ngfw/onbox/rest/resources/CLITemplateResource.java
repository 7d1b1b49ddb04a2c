/*
 * Serves CLI templates read-only through the operational entity service. Listings pass through
 * unchanged, and a single lookup first URL-decodes the identifier as UTF-8. POST, PUT and DELETE
 * are overridden at the Representation level and never call super, so they are refused with 405
 * before any entity create, update or delete handling runs.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cli.CLITemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This is REST resource for CLITemplate.
 *
 */
@Component
@Scope("prototype")
public class CLITemplateResource extends OperationalEntityResource<CLITemplate> {
    private static final Logger logger = Logger.getLogger(CLITemplateResource.class);

    @Autowired
    private OperationalEntityService operationalEntityService;

    @Override
    protected EntityList<CLITemplate> getEntities(final Class<CLITemplate> entityClass,
                                                  final Collection<String> sortBy, final Long skip, final Long limit,
                                                  final ServiceParam serviceParam) throws NGFWApplicationException {
        return operationalEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected CLITemplate getEntity(final Class<CLITemplate> entityClass, String uuid,
                                    final ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            // Decodes percent-escapes in the identifier, so "a%20b" becomes "a b". URLDecoder also
            // turns "+" into a space. A malformed escape such as "%zz" makes URLDecoder throw
            // IllegalArgumentException, which this catch does not handle.
            uuid = URLDecoder.decode(uuid, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            logger.error("failed to decode uuid", uee);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        return operationalEntityService.getEntity(entityClass, uuid, serviceParam);
    }

    // User is not allowed to create CLI template
    @Override
    public Representation post(final Representation representation) throws ResourceException {
        // The request body is never read; the 405 is raised before any parsing or entity handling.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    // User is not allowed to update CLI template
    @Override
    protected Representation put(final Representation representation) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    // User is not allowed to delete CLI template
    @Override
    protected Representation delete() throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}

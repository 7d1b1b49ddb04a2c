/*
 * Operational resource for rule hit counts. GET lists come from HitCountService.getAll. PUT calls
 * the service's update and DELETE calls its delete, both with the request's service parameters,
 * answering 204 No Content or 400 when the service fails. Each count in a paginated list goes
 * through getRESTResponse, whose link is a filter on the counted rule's id rather than a path to
 * the count itself.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.HitCountService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HitCount;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.meta.Links;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.util.Collection;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HitCountResource
        extends OperationalEntityResource<HitCount> {

    @Autowired
    HitCountService hitCountService;

    protected EntityList<HitCount> getEntities(Class<HitCount> entityClass,
            Collection<String> sortBy, Long start, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return hitCountService.getAll(entityClass, sortBy, start, limit, serviceParam);
    }

    /**
     * The request body is ignored; only the service parameters taken from the request drive the
     * update.
     */
    protected Representation put(Representation requestRepresentation)
            throws ResourceException {
        try {
            hitCountService.update(getServiceParam());
            setStatus(Status.SUCCESS_NO_CONTENT);
        } catch (final NGFWApplicationException e) {
            // Unlike delete, this returns a bare 400 without the service exception's details.
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        return null;
    }

    protected Representation delete()
            throws ResourceException {
        try {
            hitCountService.delete(getServiceParam());
        } catch (final NGFWApplicationException ex) {
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
        }
        setStatus(Status.SUCCESS_NO_CONTENT);
        return null;
    }

    @Override
    protected RESTResponse getRESTResponse(HitCount entity, Reference resourceReference) {
        if (entity != null) {
            RESTResponse restResponse = new RESTResponse(entity);
            restResponse.setLinks(new Links(String.format("%s?filter=ids:%s", resourceReference.getBaseRef(),
                    entity.getRule().getId())));
            return restResponse;
        }
        return null;
    }

    /**
     * An anonymous PaginatedRESTResponse overrides per-item conversion, so list entries get the
     * same filter link as a single count. Items that are not HitCount fall back to the default
     * conversion.
     */
    protected PaginatedRESTResponse getPaginatedRESTResponse(Collection<? extends IdEntity> entities,
            Class<? extends IdEntity> entityClass, Reference resourceReference, Long limit, Long offset,
            Long count, String filter, String sort) {
        return new PaginatedRESTResponse((Collection<HitCount>) entities, (Class<HitCount>) entityClass,
                resourceReference, limit, offset, count, filter, sort) {

            @Override
            protected RESTResponse toRESTResponse(IdEntity idEntity, Reference resourceRef) {
                if (idEntity instanceof HitCount) {
                    return HitCountResource.this.getRESTResponse((HitCount) idEntity, resourceRef);
                }
                return super.toRESTResponse(idEntity, resourceRef);
            }

        };
    }
}

package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.stereotype.Component;

/**
 * {@link JobExecutionResource} customized for performing cloud service
 * immediate calls
 */
@Component
public class CloudServiceImmediateResource<T extends JobExecution<S>,S extends JobHistoryEntity>
        extends JobExecutionResource<T,S> {

    /**
     * Base for immediate-call resources: only POST is allowed, and it answers 202 Accepted because
     * the work runs as a job.
     */
    CloudServiceImmediateResource(JobExecutionService jobExecutionService) {
        super(jobExecutionService);
    }

    /**
     * Sending a POST will result in an accepted response
     * @param representation POST request body
     * @return representation containing a reference to the newly created immediate call
     * @throws ResourceException in case REST exception occurs
     */
    @Override
    public Representation post(Representation representation) throws ResourceException {
        // The status is set after super.post so it replaces whatever status the parent set.
        Representation result = super.post(representation);
        setStatus(Status.SUCCESS_ACCEPTED);
        return result;
    }

    /**
     * Disallow doing a GET on all the objects for the resource
     * @throws ResourceException to indicate method not allowed
     */
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
                                        Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Listing, reading, updating and deleting immediate calls are all blocked with 405.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * blocks getting a particular cloud service immediate call
     * @throws ResourceException to indicate method not allowed
     */
    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Updating an immediate call job is not allowed
     * @throws ResourceException to indicate method not allowed
     */
    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Deleting an immediate call job is not allowed
     * @throws ResourceException to indicate method not allowed
     */
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}

/*
 * Exposes job executions as a REST resource by overriding the data hooks of the shared resource
 * base class, with each hook forwarding to one injected JobExecutionService. The entity class and
 * service parameters pass through unchanged, and the service's result or exception is returned as
 * is. The class is a prototype-scoped Spring component, so each lookup yields a new instance
 * holding the injected service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class JobExecutionResource<T extends JobExecution<S>, S extends JobHistoryEntity>
extends ManagementEntityResource<T> {

    /**
     * Set once by the constructor; every data operation in this class goes through it.
     */
    private JobExecutionService jobExecutionService;

    @Autowired
    public JobExecutionResource(final JobExecutionService jobExecutionService) {
        this.jobExecutionService = jobExecutionService;
    }

    protected EntityList<T> getEntities(Class<T> entityClass,
            Collection<String> sortBy, Long skip, Long limit,
            ServiceParam serviceParam) throws NGFWApplicationException {
        // Only the entity class and service parameters reach the service, so sortBy, skip and
        // limit have no effect on what is returned here.
        return this.jobExecutionService.getAll(entityClass, serviceParam);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        return this.jobExecutionService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object,
            ServiceParam serviceParam) throws NGFWApplicationException {
        return this.jobExecutionService.create(entityClass, object, serviceParam);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object,
            ServiceParam serviceParam) throws NGFWApplicationException {
        return this.jobExecutionService.update(entityClass, object, serviceParam);
    }

    /**
     * Deletion is by uuid only; the service decides what happens when no record matches.
     */
    protected void deleteEntity(Class<T> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        this.jobExecutionService.delete(entityClass, uuid, serviceParam);
    }
}

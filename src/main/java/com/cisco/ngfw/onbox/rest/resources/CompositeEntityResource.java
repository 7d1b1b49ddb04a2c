/*
 * Serves composite entities by passing each create, read, update and delete to
 * CompositeEntityService. Create and update copy the object the service returns back into the
 * caller's object, so the instance handed in is the one returned, now holding the stored values.
 * Delete looks the entity up first and deletes only what it finds.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.services.CompositeEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Composite entity resource, backed by the composite entity service.
 *
 */
@Component
@Scope(value = "prototype")
public class CompositeEntityResource<T extends CompositeEntity> extends EntityResource<T> {

    private static Logger logger = LoggerFactory.getLogger(CompositeEntityResource.class);

    @Autowired
    CompositeEntityService compositeEntityService;

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ValidationUtils validationUtils;

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // The service returns its own result object, and the next line copies all of its
        // attributes onto the request object.
        T sanitizedObject = compositeEntityService.create(entityClass, object, serviceParam);
        entityRepository.copyAllAttributesToTarget(sanitizedObject, object);
        // Returning the request object rather than sanitizedObject keeps the caller's reference
        // while it carries the service's values.
        return object;
    }

    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            ServiceParam serviceParam) throws NGFWApplicationException {

        // Only the filter criteria from serviceParam reach the service here. Its other settings
        // are not passed on.
        return compositeEntityService.getEntities(entityClass, sortBy, skip, limit, serviceParam.getFilterCriterias());
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {

        T entity = compositeEntityService.getEntity(entityClass, uuid, serviceParam);
        return entity;
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        T sanitizedObject = compositeEntityService.update(entityClass, object, serviceParam);
        // Uses the same copy-back as createEntity, so the caller's object leaves holding the
        // updated values.
        entityRepository.copyAllAttributesToTarget(sanitizedObject, object);
        return object;
    }
    
    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // An unknown uuid gives null here, and the delete is then skipped without any exception
        // being raised in this method.
        T entity = compositeEntityService.getEntity(entityClass, uuid, serviceParam);
        if(null != entity) {
            compositeEntityService.delete(entityClass, entity, serviceParam);
        }
    }

}

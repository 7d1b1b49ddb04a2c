/*
 * Exposes configuration entities over REST by forwarding each operation, with the caller's
 * ServiceParam, to ConfigurationEntityService. Reads accept the literal id default, which is
 * replaced by the uuid from the inherited getDefaultUuid. Subclasses override single operations to
 * narrow what a resource type allows.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Basic class for a restful resource for a configuration entity.
 *
 */
@Component
@Scope(value = "prototype")
public class ConfigEntityResource<T extends ConfigEntity> extends EntityResource<T> {

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Sorting, skip and limit pass straight through, and serviceParam carries the filter
        // criteria and any other request settings.
        return configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // The literal id default is replaced by the inherited default uuid before the lookup. The
        // uuid must not be null, since equals is called on it.
        if (uuid.equals("default")) {
            uuid = getDefaultUuid();
        }
        T entity = configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
        return entity;
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        return configurationEntityService.create(entityClass, object, serviceParam);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        return configurationEntityService.update(entityClass, object, serviceParam);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Delete passes only the uuid. Unlike CompositeEntityResource, no lookup happens here
        // first.
        configurationEntityService.delete(entityClass, uuid, serviceParam);
    }

}

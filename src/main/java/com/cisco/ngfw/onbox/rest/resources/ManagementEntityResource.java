/*
 * Exposes management entities over REST by passing list, get, create, update and delete straight
 * to the injected ManagementEntityService. Get and update first swap the literal uuid "default"
 * for the value of getDefaultUuid; delete passes the uuid through unchanged. The inherited service
 * parameters are also adjusted, so every call carries numRefLevels set to 3. Prototype scope gives
 * each bean lookup its own instance.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ManagementEntityResource<T extends ManagementEntity> extends EntityResource<T> {

    @Autowired
    private ManagementEntityService managementEntityService;


    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        return managementEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    /**
     * When uuid is the literal "default", it is replaced by getDefaultUuid() before the service
     * lookup. Any other value is used as given.
     */
    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        if (uuid.equals("default")) {
            uuid = getDefaultUuid();
        }
        return managementEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return managementEntityService.create(entityClass, object, serviceParam);
    }

    /**
     * The alias is rewritten on the incoming object itself, so the caller's instance keeps the
     * resolved uuid after update returns.
     */
    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        if (object.getUuid().equals("default")) {
            object.setUuid(getDefaultUuid());
        }
        return managementEntityService.update(entityClass, object, serviceParam);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        managementEntityService.delete(entityClass, uuid, serviceParam);
    }

    /**
     * Takes the parameters built by the superclass and sets numRefLevels to 3 on that same object
     * before returning it.
     */
    @Override
    protected ServiceParam getServiceParam() {
        ServiceParam serviceParam = super.getServiceParam();
        serviceParam.numRefLevels(3);
        return serviceParam;
    }
}

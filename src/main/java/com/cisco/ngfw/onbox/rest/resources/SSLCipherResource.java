/*
 * Wraps SSL cipher create, read and update so that cipher values are cleaned up before each write
 * and cipher-suite data is filled in on every returned entity. Reads and writes go through the
 * injected ConfigurationEntityService, and SSLCipherUtils populates the entity the service
 * returns, not the request object.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.rest.RESTUtils;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.Collection;

import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SSLCipherResource extends ConfigEntityResource <SSLCipher> {
    
    /**
     * Declaring this field here hides any field of the same name inherited from
     * ConfigEntityResource, so calls in this class use this injected bean.
     */
    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    SSLCipherUtils sslCipherUtils;

    @Override
    protected EntityList<SSLCipher> getEntities(Class<SSLCipher> entityClass, Collection<String> sortBy, Long skip,
            Long limit, ServiceParam serviceParam) throws NGFWApplicationException {

        EntityList<SSLCipher> entityList = configurationEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);

        // The whole page is populated in one call on the returned list.
        sslCipherUtils.populateSSLCipherEntitesWithCipherSuitesData(entityList.getEntities());

        return entityList;
    }

    @Override
    protected SSLCipher getEntity(Class<SSLCipher> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {

        // "default" is resolved through RESTUtils.defaultEntityUUIDMap only when that map has an
        // entry for this class; otherwise the literal "default" is looked up as a uuid.
        if (uuid.equals("default") && RESTUtils.defaultEntityUUIDMap.containsKey(entityClass)) {
            uuid = RESTUtils.defaultEntityUUIDMap.get(entityClass);
        }

        SSLCipher entity = configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);

        // Lists.asList wraps the single entity so that the list-based populate method also serves
        // single reads.
        sslCipherUtils.populateSSLCipherEntitesWithCipherSuitesData(Lists.asList(entity));

        return entity;
    }

    @Override
    protected SSLCipher createEntity(Class<SSLCipher> entityClass, SSLCipher object, ServiceParam serviceParam)
            throws NGFWApplicationException {
                
        // Runs the same clean-up as updateEntity before the object reaches the service, so create
        // and update pass input prepared the same way.
        sslCipherUtils.cleanUpSystemPopulatedCipherValuesForUpdate(object);

        SSLCipher entity = configurationEntityService.create(entityClass, object, serviceParam);

        // The created entity is populated like a GET result, so create responses carry the same
        // cipher-suite data as reads.
        sslCipherUtils.populateSSLCipherEntitesWithCipherSuitesData(Lists.asList(entity));

        return entity;
    }

    @Override
    protected SSLCipher updateEntity(Class<SSLCipher> entityClass, SSLCipher object, ServiceParam serviceParam)
            throws NGFWApplicationException {

        // As in createEntity, the order is clean-up before the service call and population after
        // it.
        sslCipherUtils.cleanUpSystemPopulatedCipherValuesForUpdate(object);

        SSLCipher entity = configurationEntityService.update(entityClass, object, serviceParam);

        sslCipherUtils.populateSSLCipherEntitesWithCipherSuitesData(Lists.asList(entity));

        return entity;
    }
}

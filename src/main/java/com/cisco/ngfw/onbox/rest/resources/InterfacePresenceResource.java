/*
 * Creation is the only operation here: a POST ignores the posted body and returns the result of an
 * interface presence scan.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.InterfacePresenceService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfacePresenceChange;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InterfacePresenceResource<T extends InterfacePresenceChange> extends OperationalEntityCreateOnlyResource<T> {

    @Autowired
    InterfacePresenceService interfacePresenceService;

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        return (T) interfacePresenceService.scanInterfacesForPresence(serviceParam);
    }
}

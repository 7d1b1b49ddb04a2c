/*
 * Turns the operational resource into a create-only endpoint. The parent rejects every operation
 * except get, and this class enables create through its own OperationalEntityService while also
 * blocking get. Together, create is the only operation that does not end in 405 Method Not
 * Allowed.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OperationalEntityCreateOnlyResource<T extends OperationalEntity>
        extends OperationalEntityResource<T> {

    /**
     * A separate injection is needed because the parent's service field is private and cannot be
     * seen here.
     */
    @Autowired
    private OperationalEntityService operationalEntityService;

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return operationalEntityService.create(entityClass, object, serviceParam);
    }

    /**
     * Overrides the parent's working get, so single-entity reads also fail with 405.
     */
    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}

/*
 * Makes operational entities readable as lists as well as singly. List is delegated to the
 * injected OperationalEntityService, and get is inherited from the parent. Create, update and
 * delete stay blocked with 405 Method Not Allowed by the parent.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OperationalEntityReadOnlyResource<T extends OperationalEntity> extends OperationalEntityResource<T> {

    /**
     * This class keeps its own injected instance because the parent's field is private.
     */
    @Autowired
    private OperationalEntityService operationalEntityService;

    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        return operationalEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }
}

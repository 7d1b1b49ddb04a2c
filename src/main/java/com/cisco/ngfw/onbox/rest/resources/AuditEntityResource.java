/*
 * Exposes audit events, stored as management entities, through REST. Single lookups and listings
 * are delegated to AuditEventReader, and create, update and delete each throw
 * NotImplementedException. The class annotation limits the filter operators offered for this
 * resource to not-equals, equals, less-than, similar and more-than. Both reads ignore entityClass,
 * because the reader handles audit events only.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFilterOperator;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEventReader;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import java.util.Collection;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rest resource which represents an audit event entity, which are stored as management entity.
 *
 */

@Component
@Scope("prototype")
@ApiFilterOperator({FilterCriteria.Operator.NOTEQUALS, FilterCriteria.Operator.EQUALS,
        FilterCriteria.Operator.LESS_THAN, FilterCriteria.Operator.SIMILAR, FilterCriteria.Operator.MORE_THAN})
public class AuditEntityResource extends ManagementEntityResource<AuditEvent> {
    @Autowired
    private AuditEventReader service;

    @Override
    protected AuditEvent getEntity(Class<AuditEvent> entityClass, String uuid, ServiceParam serviceParam) {
        // Passes the uuid and parameters straight to the reader, so AuditEventReader decides what
        // happens for an unknown uuid.
        return service.getObjectByUuid(uuid, serviceParam);
    }

    @Override
    protected EntityList<AuditEvent> getEntities(Class<AuditEvent> entityClass, Collection<String> sortBy, Long skip,
                                                 Long limit, ServiceParam serviceParam) {
        // Sorting, paging and filtering are all left to the reader instead of the generic entity
        // service.
        return service.getAll(sortBy, skip, limit, serviceParam);
    }

    @Override
    protected AuditEvent createEntity(Class<AuditEvent> entityClass, AuditEvent object,
                                      ServiceParam serviceParam) throws NGFWApplicationException {
        // Sibling resources refuse writes with a ResourceException carrying a status. This method
        // throws NotImplementedException instead, so the HTTP status the client sees depends on
        // how the framework maps that exception.
        throw new NotImplementedException("Audit Events do not support create operation.");
    }

    @Override
    protected AuditEvent updateEntity(Class<AuditEvent> entityClass, AuditEvent object,
                                      ServiceParam serviceParam) throws NGFWApplicationException {
        throw new NotImplementedException("Audit Events do not support update operation.");
    }

    @Override
    protected void deleteEntity(Class<AuditEvent> entityClass, String uuid,
                                ServiceParam serviceParam) throws NGFWApplicationException {
        throw new NotImplementedException("Audit Events do not support delete operation.");
    }

}

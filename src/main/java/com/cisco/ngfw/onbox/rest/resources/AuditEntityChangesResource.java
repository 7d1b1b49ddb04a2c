/*
 * Read-only REST resource that lists the entity changes recorded for one audit event. The event id
 * comes from the "parentId" request attribute. Only skip and limit are passed on to
 * AuditEntityChangesReader, so sortBy and the service parameters, such as filters, have no effect
 * here.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEntityChangesReader;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AuditEntityChangesResource extends ManagementEntityReadOnlyResource<AuditEntityChange> {
    @Autowired
    private AuditEntityChangesReader changesReader;

    @Override
    protected EntityList<AuditEntityChange> getEntities(Class<AuditEntityChange> entityClass,
            Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {
        String eventId = getAttribute("parentId");
        return changesReader.getAll(eventId, skip, limit);
    }
}

/*
 * Handles database write events for subinterfaces by reusing the physical interface handler's
 * helpers. Both kinds of interface therefore get the same handling of nested IPv4/IPv6 entities
 * and encrypted strings.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.SubInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles db events for {@link SubInterface}.
 * <p>
 * Forwards the db events to {@link PhysicalInterfaceDbEventHandler}.
 */
@Component
public class SubInterfaceDbEventHandler implements ConfigEntityDbEventHandler<SubInterface> {

    @Autowired
    PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler;

    @Override
    public void beforeDbWriteEvent(SubInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Only the event type is taken from dbEventParams, because both helpers take that type
        // rather than the whole params object.
        final DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        physicalInterfaceDbEventHandler.fixIpv4Ipv6NestedEntities(entity, repositoryParam, dbEvent);
        physicalInterfaceDbEventHandler.handleEncryptedString(entity, repositoryParam, dbEvent);
    }

}

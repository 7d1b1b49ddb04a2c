/*
 * Prepares sub-interfaces before database writes. The inherited contained-object processing runs
 * first. Then the entity and the event type go to the physical interface handler, so
 * sub-interfaces go through the same IPv4/IPv6 nested-entity routine as physical interfaces. Read
 * events do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubInterfaceDbEventHandler extends
        ContainedObjectDbEventHandlerBase<PhysicalInterface, SubInterface> {
    /**
     * Injected peer handler. Only its fixIpv4Ipv6NestedEntities routine is used here.
     */
    @Autowired
    PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler;

    @Override
    public void afterDbReadEvent(Collection<SubInterface> entities,
                                 DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        //do nothing
    }

    @Override
    public void beforeDbWriteEvent(SubInterface entity,
                                   DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();

        // Runs after the base step, so the nested-entity routine sees any changes the base class
        // made.
        physicalInterfaceDbEventHandler.fixIpv4Ipv6NestedEntities(entity, repositoryParam, dbEvent);
    }


}

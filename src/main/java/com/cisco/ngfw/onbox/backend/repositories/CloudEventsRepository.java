/*
 * Supplies CloudEvents handling to the generic CloudServiceRepository. It passes
 * CloudEventsServiceDelegate to the superclass constructor and returns CloudEvents as its service
 * class. Spring exposes it through a class-based scoped proxy.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.CloudEventsServiceDelegate;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudEventsRepository extends CloudServiceRepository<CloudEvents> {

    @Autowired
    public CloudEventsRepository(CloudEventsServiceDelegate cloudEventsServiceDelegate) {
        super(cloudEventsServiceDelegate);
    }

    @Override
    Class<CloudEvents> getCloudServiceClass() {
        // Must return the same entity class the delegate handles, since the superclass is typed on
        // CloudEvents.
        return CloudEvents.class;
    }

}

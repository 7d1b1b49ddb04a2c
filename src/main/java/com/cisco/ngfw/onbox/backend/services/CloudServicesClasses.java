/*
 * Lists the concrete cloud service model types that are handled here: CloudEvents, SuccessNetwork
 * and DefenseOrchestrator.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Provides a list of all {@link CloudService} sub-classes.
 */
public final class CloudServicesClasses {
    private CloudServicesClasses() {
    }

    /**
     * Builds a new immutable three-element list on each call. The restore handler compares its
     * size against the number of stored CloudService objects, so adding a subclass means adding it
     * here too.
     */
    public static Collection<Class<? extends CloudService>> getCloudServiceSubClasses() {
        return ImmutableList.<Class<? extends CloudService>>builder()
                .add(CloudEvents.class)
                .add(SuccessNetwork.class)
                .add(DefenseOrchestrator.class)
                .build();
    }
}

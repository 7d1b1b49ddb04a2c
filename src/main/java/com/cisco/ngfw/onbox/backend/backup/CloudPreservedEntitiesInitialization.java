/*
 * Registers the cloud-service entity classes with the preserved-entities registry when Spring
 * creates this component. These are the enrollment, events, orchestrator and success-network
 * settings, plus the job histories for enrollment, unenrollment and success-network enabling. The
 * constructor is the only code.
 */
package com.cisco.ngfw.onbox.backend.backup;

import com.cisco.ngfw.onbox.backend.PreservedEntitiesRegistry;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentJobHistory;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentJobHistory;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetworkEnablingJobHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudPreservedEntitiesInitialization
{
    @Autowired
    public CloudPreservedEntitiesInitialization(PreservedEntitiesRegistry preservedEntitiesRegistry)
    {
        // Registration happens inside the constructor, so all seven classes are in the registry
        // once Spring has built this bean. A new cloud entity that must be preserved needs its
        // class added to this call.
        preservedEntitiesRegistry.register(
                CloudEnrollment.class,
                CloudEvents.class,
                DefenseOrchestrator.class,
                SuccessNetwork.class,
                CloudEnrollmentJobHistory.class,
                CloudUnenrollmentJobHistory.class,
                SuccessNetworkEnablingJobHistory.class
        );
    }
}

/*
 * When Spring builds this component, it registers the licensing entity types with the
 * preserved-entities registry. License and SmartAgentStatus each get a custom behavior that
 * reloads a cache after import or delete-all. The connection and job-history types are registered
 * without a behavior object.
 */
package com.cisco.ngfw.onbox.backend.backup;

import com.cisco.ngfw.onbox.backend.PreservedEntitiesRegistry;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.SmartAgentStatusService;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseDeregistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicensePreservedEntitiesInitialization {

    @Autowired
    public LicensePreservedEntitiesInitialization(
            PreservedEntitiesRegistry preservedEntitiesRegistry,
            LicenseRepository licenseRepository,
            ManagementEntityRepository managementEntityRepository,
            SmartAgentStatusService smartAgentStatusService) {

        // Each register call returns an object that accepts further register calls, so the three
        // registrations chain. The final call passes SmartAgentConnection and both job-history
        // classes with no behavior object, so they get whatever handling the registry gives to
        // classes registered that way.
        preservedEntitiesRegistry.register(License.class,
                new LicensePreserveBehavior(licenseRepository, managementEntityRepository))
                .register(SmartAgentStatus.class,
                        new SmartAgentStatusPreserveBehavior(smartAgentStatusService, managementEntityRepository))
                .register(
                        SmartAgentConnection.class,
                        LicenseRegistrationJobHistory.class,
                        LicenseDeregistrationJobHistory.class
                );
    }
}

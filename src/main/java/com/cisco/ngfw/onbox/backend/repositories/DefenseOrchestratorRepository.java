/*
 * Spring component that binds CloudServiceRepository to DefenseOrchestrator. Its persist routes
 * those entities through the injected delegate before storing them, and it is exposed through a
 * class-based scoped proxy.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.DefenseOrchestratorServiceDelegate;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DefenseOrchestratorRepository extends CloudServiceRepository<DefenseOrchestrator> {

    @Autowired
    public DefenseOrchestratorRepository(
            DefenseOrchestratorServiceDelegate defenseOrchestratorServiceDelegate) {

        super(defenseOrchestratorServiceDelegate);
    }

    @Override
    Class<DefenseOrchestrator> getCloudServiceClass() {
        return DefenseOrchestrator.class;
    }

}

/*
 * Spring component that creates a DeployRuntime for a set of config deploy entries. It wraps the
 * entries in a new ConfigEntityDeployEntriesProcessor and copies the four repositories it inherits
 * from ConfigEntitiesDeployerBase into the runtime's fields.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.util.ConfigEntitiesDeployerBase;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntries;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;

import org.springframework.stereotype.Component;

@Component
public class ConfigEntitiesDeployer extends ConfigEntitiesDeployerBase {

    /**
     * previousDbLocation is passed through unchanged, and the runtime later returns it from
     * getPreviousDbLocation.
     */
    public DeployRuntime newDeployRuntime(ConfigEntityDeployEntries configEntityDeployEntries, String previousDbLocation) {
        DeployRuntime deployRuntime = new DeployRuntime(new ConfigEntityDeployEntriesProcessor(configEntityDeployEntries),
                previousDbLocation);
        // The runtime's fields are protected and this class shares their package, so they are set
        // directly; without these assignments the runtime's repository getters return null.
        deployRuntime.configurationEntityRepository = configurationEntityRepository;
        deployRuntime.deploymentRepository = deploymentRepository;
        deployRuntime.entityRepository = entityRepository;
        deployRuntime.managementEntityRepository = managementEntityRepository;

        return deployRuntime;
    }

    /**
     * Behaves like the other overload called with a null previous DB location.
     */
    public DeployRuntime newDeployRuntime(ConfigEntityDeployEntries configEntityDeployEntries) {
        DeployRuntime deployRuntime = new DeployRuntime(new ConfigEntityDeployEntriesProcessor(configEntityDeployEntries), null);
        deployRuntime.configurationEntityRepository = configurationEntityRepository;
        deployRuntime.deploymentRepository = deploymentRepository;
        deployRuntime.entityRepository = entityRepository;
        deployRuntime.managementEntityRepository = managementEntityRepository;

        return deployRuntime;
    }

}

/*
 * Holds the state of one deployment: a processor over the config deploy entries, the repositories
 * to use and an optional path to a previous deploy database. Neither constructor sets the
 * repositories. Code in the same package assigns the protected fields after construction, as
 * ConfigEntitiesDeployer does, so until then the repository getters return null.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntries;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.DeployRuntimeBase;

public class DeployRuntime extends DeployRuntimeBase {
    protected EntityRepository entityRepository;
    protected ConfigurationEntityRepository configurationEntityRepository;
    protected ManagementEntityRepository managementEntityRepository;
    protected DeploymentRepository deploymentRepository;
    /**
     * Stays null when no previous database is given.
     */
    private String previousDbLocation = null;

    /**
     * Builds its own processor from the raw entries.
     */
    protected DeployRuntime(ConfigEntityDeployEntries configEntityDeployEntries, String previousDeployDb) {
        configEntityDeployEntriesProcessor = new ConfigEntityDeployEntriesProcessor(configEntityDeployEntries);
        previousDbLocation = previousDeployDb;
    }

    /**
     * Keeps the given processor as is, so the caller and this runtime share that processor object.
     */
    protected DeployRuntime(ConfigEntityDeployEntriesProcessor configEntityDeployEntriesProcessor, String previousDeployDb) {
        this.configEntityDeployEntriesProcessor = configEntityDeployEntriesProcessor;
        previousDbLocation = previousDeployDb;
    }

    public EntityRepository getEntityRepository() {
        return entityRepository;
    }

    @Override
    public ConfigurationEntityRepository getConfigurationEntityRepository() {
        return configurationEntityRepository;
    }

    public ManagementEntityRepository getManagementEntityRepository() {
        return managementEntityRepository;
    }

    public DeploymentRepository getDeploymentRepository() {
        return deploymentRepository;
    }

    /**
     * Null when the runtime was created without a previous database.
     */
    public String getPreviousDbLocation() {
        return previousDbLocation;
    }
}

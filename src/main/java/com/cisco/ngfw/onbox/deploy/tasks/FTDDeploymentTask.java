/*
 * Base class for deployment tasks. It supplies injected repositories, a transaction manager,
 * directory paths bound to properties with defaults, and one database location shared by every
 * task.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public abstract class FTDDeploymentTask extends DeploymentTask<FTDDeploymentContext> {

    @Autowired
    protected DeploymentRepository            deploymentRepository;

    @Autowired
    protected ConfigurationEntityRepository   configurationEntityRepository;

    @Autowired
    protected ContainerEntityRepository       containerEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * Bound to a property, with the default after the colon used when the property is unset.
     */
    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    protected String deployArchiveDir;

    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    /**
     * Static, so one value is shared by every instance and subclass; it stays null until
     * setDeployDBLocation runs, and HAConfigureTask passes it on as it finds it.
     */
    protected static String deployDBLocation = null;

    public String getDeployDBLocation() {
        return deployDBLocation;
    }

    /**
     * Writes the shared static field, so every task sees the new value, not only the one it is
     * called on.
     */
    public void setDeployDBLocation(String deployDBLocation) {
        this.deployDBLocation = deployDBLocation;
    }
}

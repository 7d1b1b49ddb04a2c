package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.sql.SQLException;
import java.util.List;

/**
 * To generate deploy config that can be transfered to SSP platform
 * Can have two different implementations depends upon ONBOX flavor - example - ONBOX on SSP or ONBOX for ASA-DC
 */
public abstract class DeployGenerator {

    /**
     * Writes the config for the entities being deployed into the given sqlite file. Returns true
     * only when something was written, false when there was nothing to deploy.
     */
    public abstract boolean generateConfig(String sqliteFile,
                           DeployRuntime deployRuntime,
                           DeploymentRepository deploymentRepository,
                           boolean deltaDeployment) throws SQLException;

    /**
     * Writes config for exactly the given interfaces. False means nothing was written.
     */
    public abstract boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException;

    /**
     * Marks the given interfaces disabled and writes their config. The boolean has the same
     * meaning as above.
     */
    public abstract boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException;
}

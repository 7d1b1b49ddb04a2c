/*
 * Implements the DeployGenerator contract by doing nothing: every method ignores its arguments,
 * writes nothing and returns false, which SSPDeployGenerator uses to mean that nothing was
 * exported. The test configuration wires it as the deployGenerator bean under the
 * "default-platform" profile.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.sql.SQLException;
import java.util.List;

public class ASADeployGenerator extends DeployGenerator{

    @Override
    public boolean generateConfig(String sqliteFile,
                                  DeployRuntime deployRuntime,
                                  DeploymentRepository deploymentRepository,
                                  boolean deltaDeployment) throws SQLException {
        return false;
    }

    @Override
    public boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {
        return false;
    }

    @Override
    public boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {
        return false;
    }

 }

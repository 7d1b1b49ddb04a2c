/*
 * Supplies the ASA variant of the deploy generator contract, but no method reads its arguments,
 * writes to the SQLite file or throws, so callers always get false and no rows.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.sql.SQLException;
import java.util.List;

// Placeholder implementation: every generation method reports that nothing was generated.
public class ASADeployGenerator extends DeployGenerator {

    @Override
    public boolean generateConfig(String sqliteFile, DeploymentRepository deploymentRepository, boolean deltaDeployment) throws SQLException {
        return false;
    }

    @Override
    public boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {
        return false;
    }

    @Override
    public boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList)
            throws SQLException {
        // The interfaces passed in are left untouched, unlike the SSP variant, which disables each
        // one first.
        return false;
    }

}

package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.sql.SQLException;
import java.util.List;

/**
 * A false return from any method means nothing was written to the sqlite file, so callers must not
 * assume an ssp_config table exists.
 */
public abstract class DeployGenerator {

    /**
     * @param sqliteFile current sqliteFile where the data are to be added
     * @param deploymentRepository SQLite Repository to read data from
     * @param deltaDeployment generate config for delta deployment
     * @return true if the config is successfully generated
     * @throws SQLException thrown in case of underlying JDBC exception
     */
    public abstract boolean generateConfig(String sqliteFile, DeploymentRepository deploymentRepository, boolean deltaDeployment) throws SQLException;


    /**
     * Gets the interfaces with updated interface mode and
     * generates config with new interfaces.
     *
     * @param sqliteFile The file to write to
     * @param interfaceList The interfaces to send to the target system
     * @return true if the generation was successful
     * @throws SQLException - if there was a problem writing the data to the sqlite file
     */
    public abstract boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException;

    /**
     * This is used to generate a config that will disable all of the interfaces that we send in.
     */
    public abstract boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList)
        throws SQLException;

}

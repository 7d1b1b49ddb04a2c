/*
 * On the SSP hardware profile, enables the physical interfaces that carry HA failover and stateful
 * failover traffic, and writes the SSP-side interface config through DeployGenerator. The HA
 * configuration being deployed is read from the deployment repository and its two interface UUIDs
 * are collected. Every non-management DeployToSSP interface is then gathered, with the HA ones
 * switched on. SQL failures become a DeploymentException, which the base call() reports as a
 * failed task.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeployToSSP;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableInterfacesForSSPHATask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(EnableInterfacesForSSPHATask.class);

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    DeployGenerator deployGenerator;

    @Override
    protected void execute() {
        try {
            // Uses the static location shared by all tasks, so setDeployDBLocation must have run
            // before this task.
            enableInterfacesInKPForHA(deployDBLocation);
        } catch (SQLException e) {
            logger.error("failed to write deploy generator entries for SSP HA join");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));    
            // Wrapping the error in DeploymentException lets the base class's call() catch it,
            // publish the FAILED event and rethrow it.
            throw new DeploymentException("failed to write deploy generator entries for SSP HA join", e, new String[0]);
        }       
    }
    
    private void enableInterfacesInKPForHA(final String deployDBLocation) throws SQLException {

        // An absent property yields null, and equalsIgnoreCase(null) is false, so an unset or
        // non-SSP profile returns without doing anything.
        String hwProfile = (String) System.getProperties().get("application.hwprofile");
        if(!"ssp-platform".equalsIgnoreCase(hwProfile)){
            return;
        }

        RepositoryParam param = new RepositoryParam().userName(""); 

        // Reads the HA configuration from the deployment being applied, looked up by a fixed UUID.
        HAConfiguration haConfig = deploymentRepository.getDeployingObjectByUuid(
               HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

        // A set, so if both HA roles use the same interface it holds one entry and its size is 1.
        Set<String> haInterfaceUuids = new HashSet<>();

        haInterfaceUuids.add(haConfig.getFailoverInterface().getUuid());

        haInterfaceUuids.add(haConfig.getStatefulFailoverInterface().getUuid());

        logger.debug("Interfaces used in HA :" + haInterfaceUuids.size());

        List<InterfaceBase> interfacesForSSP = new ArrayList<>();

        EntityList<InterfaceBase> interfaceBaseList = entityRepository.getAll(InterfaceBase.class, param);
        
        Iterator<InterfaceBase> it = interfaceBaseList.getEntities().iterator(); 
        
        while(it.hasNext()) {
             InterfaceBase intf = it.next();
            // Only SSP-deployable, non-management interfaces are sent. With four such interfaces
            // plus a management one, and both HA roles on interface A, the list holds four entries
            // and only A is set enabled.
            if(DeployToSSP.class.isAssignableFrom(intf.getClass()) && !intf.isManagementInterface() ){
                if(haInterfaceUuids.contains(intf.getUuid())) {
                    intf.setEnabled(true);
                    logger.info("Enabling the physical interface used in HA Configuration: " +
                                intf.getUuid());
                }
                // Non-HA interfaces keep their current enabled flag but are still added, so the
                // SSP config covers them too.
                interfacesForSSP.add(intf);
            } 
        }

        logger.debug("Physicalinterfaces list has " + interfacesForSSP.size() +
                     " elements which is passed to SSP side");

        // The boolean result only controls the log line; a false return does not fail the task.
        if( deployGenerator.generateInterfaceConfigForHA(deployDBLocation, interfacesForSSP) ) {
            logger.info("Interfaces config for enabling HA interfaces is written to ssp_config");
        }

    }
  

   
}

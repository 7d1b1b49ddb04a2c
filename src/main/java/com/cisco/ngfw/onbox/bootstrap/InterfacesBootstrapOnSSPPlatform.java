/*
 * Clears and then reapplies data interface setup on the SSP platform around a full bootstrap, as a
 * subclass of InterfacesBootstrap. preBootstrap deletes all port channels on the platform and then
 * disables interfaces. postBootstrap reads every PhysicalInterface from the configuration service,
 * drops management interfaces and passes the rest to applyConfig. Both hooks use the
 * InterfaceBaseService obtained from the ServiceFactory, and both return at once when
 * deltaBootstrap is true.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class InterfacesBootstrapOnSSPPlatform extends InterfacesBootstrap {

    @Autowired
    ConfigurationEntityService service;
    
    @Autowired
    ServiceFactory serviceFactory;
  
    private static Logger logger = org.slf4j.LoggerFactory.getLogger(InterfacesBootstrapOnSSPPlatform.class);

    @Override
    public void preBootstrap(boolean deltaBootstrap) {
        if (deltaBootstrap) {
            logger.info("deltaBootstrap is true; skipping preBootstrap");
            return;
        }

        // delete portchannel if any configured on platform.
        try {
            // A false result is only logged, and the method still goes on to disable interfaces.
            if (((InterfaceBaseService) serviceFactory.get(InterfaceBase.class)).deleteAllPortChannels()) {
                logger.info("Port channels deleted successfully on platform side");
            } else {
                logger.error("Failed to delete port channels on platform side");
            }
        } catch (IOException ioe) {
            // Only the IOException's message is kept, and the exception leaves the method before
            // the disable step runs.
            throw new ApplicationException(ioe.getMessage());
        }

        // disable interfaces on platform
        logger.info("Going to disable data interfaces in SSP platform");
        // Runs after the port channel deletion, and a false result is logged without throwing.
        if (((InterfaceBaseService) serviceFactory.get(InterfaceBase.class)).disableInterfaces()) {
            logger.info("Successfully disabled interfaces");
        } else {
            logger.error("Error in disabling interfaces. Interfaces not retrieved correctly");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void postBootstrap(boolean deltaBootstrap) throws NGFWApplicationException {
        if (deltaBootstrap) {
            logger.info("deltaBootstrap is true; skipping postBootstrap");
            return;
        } 
        
        // apply interface config to platform 
        PhysicalInterface phyIntf;
        ServiceParam serviceParam = new ServiceParam().userName("");
        // Gets every physical interface known to the configuration service, management interfaces
        // included.
        EntityList<PhysicalInterface> interfacesListLina = service.getAll(PhysicalInterface.class, serviceParam);
        List<InterfaceBase> interfaceList = new ArrayList<>();
        Iterator<PhysicalInterface> iter = interfacesListLina.getEntities().iterator(); 
        while (iter.hasNext()) {
            phyIntf = iter.next();
            // Management interfaces are skipped so only data interfaces reach the platform; with
            // one management and two data interfaces, applyConfig receives a list of two.
            if (!phyIntf.isManagementInterface()) {
                interfaceList.add(phyIntf);
            }
        }
        
        ((InterfaceBaseService) serviceFactory.get(InterfaceBase.class)).applyConfig(interfaceList);
    }
}

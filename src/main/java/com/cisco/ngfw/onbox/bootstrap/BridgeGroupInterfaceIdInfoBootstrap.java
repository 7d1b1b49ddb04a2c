/*
 * Creates the singleton BridgeGroupInterfaceIdInfo record under a fixed UUID through the
 * management entity service when no record with that UUID is stored; otherwise it only logs that
 * one was found. The new record has nothing set except its UUID.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterfaceIdInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
        name = "BridgeGroupInterfaceIdInfoBootstrap",
        description = "Setting up Bridge Virtual Interface identifiers"
)
public class BridgeGroupInterfaceIdInfoBootstrap extends EntityBootstrap
{

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeGroupInterfaceIdInfoBootstrap.class);

    @Autowired
    private ManagementEntityService managementEntityService;


    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info( "Starting createBridgeGroupInterfaceIdInfo");

        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(
            RepositoryParam.RequestSourceType.INTERNAL);

        // The fixed UUID is both the lookup key and the key given to the new record, so repeated
        // runs find the record rather than adding another.
        BridgeGroupInterfaceIdInfo bridgeGroupInterfaceIdInfo =
            managementEntityService.getObjectByUuid( BridgeGroupInterfaceIdInfo.class,
                "5762004e-466e-40fc-a027-94b42531c86a", serviceParam);
        if( bridgeGroupInterfaceIdInfo == null ){
            // Only the UUID is set; every other field keeps the value the constructor gives it.
            bridgeGroupInterfaceIdInfo = new BridgeGroupInterfaceIdInfo();
            bridgeGroupInterfaceIdInfo.setUuid( "5762004e-466e-40fc-a027-94b42531c86a" );
            managementEntityService.create( BridgeGroupInterfaceIdInfo.class, bridgeGroupInterfaceIdInfo, serviceParam);
        }
        else {
            LOGGER.info( "Singleton object of BridgeGroupInterfaceIdInfo is already found in DB.");
        }
    }

}

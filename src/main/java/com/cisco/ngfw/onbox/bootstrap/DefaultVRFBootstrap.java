/*
 * Ensures the global virtual router entity exists at bootstrap. It looks the router up by its
 * fixed UUID and creates it as a system-defined entity only when the lookup returns null, so
 * running it again leaves an existing router untouched. The BGP and OSPF command delegates compare
 * against the same UUID to tell the global router apart from user routers.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultVRFBootstrap extends EntityBootstrap {

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    private static Logger logger = LoggerFactory.getLogger(DefaultVRFBootstrap.class);

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("Starting createGloablVRFObject");
        // The service calls are made as an internal operation, not from a client request, and with
        // an empty user name.
        ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);
        // UUID of the global virtual router
        VirtualRouter globalVRF = configurationEntityService.getObjectByUuid(VirtualRouter.class,
            "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", serviceParam);
        // Creating the router only on null keeps the bootstrap idempotent, and the deltaBootstrap
        // flag does not change this path.
        if (globalVRF == null ) {
            globalVRF = new VirtualRouter();
            globalVRF.setName("Global");
            globalVRF.setUuid("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");
            globalVRF.setDescription("This is a Global Virtual Router");
            globalVRF.setIsSystemDefined(Boolean.TRUE);
            // Links the new router to a static route container by a fixed UUID; the container
            // itself is not created here.
            globalVRF.setStaticRouteContainerUuid("a47ce00b-fe55-11e4-8e99-2742f8625c8f");
            configurationEntityService.create(VirtualRouter.class, globalVRF, serviceParam);
        } else {
            logger.info("Global VRF already present");
        }
    }
}

/*
 * Ensures a single StaticRouteEntryContainer exists under a fixed UUID. When the lookup returns
 * nothing, it creates one with a fixed name; an existing one is left untouched. The deltaBootstrap
 * flag is not read, so fresh and delta runs behave the same and repeated runs create nothing new.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "StaticRouteEntryContainerBootstrap", description = "Setting up Static Routes Container")
public class StaticRouteEntryContainerBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryContainerBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // The service calls run with an empty user name and the INTERNAL request source, the same
        // parameters the other bootstraps here build.
        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        StaticRouteEntryContainer staticRouteCont = configurationEntityService
                .getObjectByUuid(StaticRouteEntryContainer.class, "a47ce00b-fe55-11e4-8e99-2742f8625c8f", serviceParam);
        if (null != staticRouteCont) {
            LOGGER.info("There is already a StaticRouteEntryContainer.");
        } else {
            staticRouteCont  = new StaticRouteEntryContainer();
            // The UUID set here must equal the one looked up above; if they differed, every run
            // would miss the existing container and create another.
            staticRouteCont.setUuid("a47ce00b-fe55-11e4-8e99-2742f8625c8f");
            staticRouteCont.setName("Static-Route-Entry-Container");
            configurationEntityService.create(StaticRouteEntryContainer.class, staticRouteCont, serviceParam);
        }
    }

}

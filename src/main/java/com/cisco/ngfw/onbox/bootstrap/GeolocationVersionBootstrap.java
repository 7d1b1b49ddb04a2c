/*
 * Makes sure exactly one GeolocationVersion record with a fixed UUID exists. bootstrapEntities
 * looks it up through ConfigurationEntityService and calls create only when the lookup returns
 * null. The deltaBootstrap flag is never read, so full and delta runs behave the same.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.GeolocationVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "GeolocationVersionBootstrap",
                    description = "Setting up Geolocation version")
public class GeolocationVersionBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory
            .getLogger(GeolocationVersionBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Internal request with an empty user name, reused for both the lookup and the create
        // below.
        ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("");
        GeolocationVersion geolocation = configurationEntityService.getObjectByUuid(GeolocationVersion.class,
                                                                                    "e2822936-b3ff-11e5-b2b0-75809939b187", serviceParam);
        // Fixed UUID keeps this to a single GeolocationVersion. An existing one is only logged,
        // never changed.
        if (null != geolocation) {
            logger.info("There is already a GeolocationVersion.");
        } else {
            logger.info("Starting creating geolocation db");
            geolocation = new GeolocationVersion();
            // Only the UUID is set before create, so the new record carries no version data of its
            // own.
            geolocation.setUuid("e2822936-b3ff-11e5-b2b0-75809939b187");
            configurationEntityService.create(GeolocationVersion.class, geolocation, serviceParam);
        }
    }
}

/*
 * Makes sure one DeployedConfigChecksum entity exists under a fixed UUID. It creates the entity
 * with no updatedFrom value when the lookup finds nothing, and only logs when one is already
 * stored. The deltaBootstrap flag is not consulted, so fresh and delta bootstraps behave the same.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * EntityBootstrap to initialize {@link DeployedConfigChecksum} object.
 */
@BootstrapComponent(name = "DeployedConfigChecksumBootstrap", description = "Setting up Deployment configuration checksum")
public class DeployedConfigChecksumBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeployedConfigChecksumBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // The existing object is never modified, so a stored updatedFrom value survives every
        // later bootstrap.
        DeployedConfigChecksum c = configurationEntityService.getObjectByUuid(
                DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);

        if (c == null) {
            LOGGER.info("Creating DeployedConfigChecksum object");
            c = new DeployedConfigChecksum();
            // Explicitly clears updatedFrom on the new object before it is stored.
            c.setUpdatedFrom(null);
            c.setUuid("7eeefb4b-f5f8-4a63-962e-de12edf5e4e6");
            configurationEntityService.create(DeployedConfigChecksum.class, c, param);
        } else {
            LOGGER.info("Existing DepoyedConfigChecksum object was found");
        }
    }
}

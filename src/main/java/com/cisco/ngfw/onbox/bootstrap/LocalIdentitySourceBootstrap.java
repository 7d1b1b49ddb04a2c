/*
 * Makes sure one local identity source record exists under a fixed UUID. On each bootstrap run it
 * looks that record up by UUID through the configuration entity service as an internal request. It
 * creates the record only when the lookup returns null, so running it again changes nothing. The
 * deltaBootstrap flag is not consulted.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
        name = "LocalIdentitySourceBootstrap",
        description = "Installing Local Identity Source")
public class LocalIdentitySourceBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalIdentitySourceBootstrap.class);
    private ConfigurationEntityService configurationEntityService;
    /**
     * The fixed UUID lets the existence check find the same record on every run, and user records
     * built in UserBootstrap point at this exact value.
     */
    private static final String LOCAL_IDENTITY_SOURCE_UUID = "e3e74c32-3c03-11e8-983b-95c21a1b6da9";

    @Autowired
    public LocalIdentitySourceBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // An empty user name with the INTERNAL request source marks both the lookup and the create
        // as system requests; one param object serves both calls.
        ServiceParam localIdentitySourceServiceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        LocalIdentitySource existingLocalIdentitySource = configurationEntityService.getObjectByUuid(LocalIdentitySource.class,
                LOCAL_IDENTITY_SOURCE_UUID,
                localIdentitySourceServiceParam);
        if (null != existingLocalIdentitySource) {
            LOGGER.info("The LocalIdentitySource object is already present. Not adding it during bootstrap.");
            return;
        }
        // Only the UUID and name are set before the record is persisted.
        LocalIdentitySource localIdentitySource = new LocalIdentitySource();
        localIdentitySource.setUuid(LOCAL_IDENTITY_SOURCE_UUID);
        localIdentitySource.setName("LocalIdentitySource");
        configurationEntityService.create(LocalIdentitySource.class,localIdentitySource,localIdentitySourceServiceParam);
        LOGGER.info("LocalIdentitySource object created during bootstrap");

    }

}

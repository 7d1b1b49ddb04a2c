/*
 * Creates the single LocalIdentitySource entity, with a fixed UUID and the name
 * "LocalIdentitySource", unless an entity with that UUID already exists, so repeated bootstrap
 * runs add nothing.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalIdentitySourceBootstrap extends EntityBootstrap {

    Logger logger = LoggerFactory.getLogger(LocalIdentitySourceBootstrap.class);

    @Autowired
    ConfigurationEntityService service;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);

        // AAASettingBootstrap looks up this same UUID to link its default settings to this object.
        LocalIdentitySource existingLocalIdentitySource = service.getObjectByUuid(LocalIdentitySource.class,
                "e3e74c32-3c03-11e8-983b-95c21a1b6da9", serviceParam);

        if (null != existingLocalIdentitySource) {
            logger.info("The LocalIdentitySource object is already present. Not adding it during bootstrap.");
            return;
        }

        LocalIdentitySource localIdentitySource = new LocalIdentitySource();
        // The UUID is set explicitly so that the lookup above and the one in AAASettingBootstrap
        // find this object on later runs.
        localIdentitySource.setUuid("e3e74c32-3c03-11e8-983b-95c21a1b6da9");
        localIdentitySource.setName("LocalIdentitySource");

        service.create(LocalIdentitySource.class, localIdentitySource, serviceParam);
        logger.info("LocalIdentitySource object created during bootstrap");
    }
}

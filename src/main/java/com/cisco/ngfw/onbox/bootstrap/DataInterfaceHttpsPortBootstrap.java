/*
 * Seeds one DataInterfaceHttpsPort configuration record during bootstrap if it is not already
 * stored. bootstrapEntities looks the record up by a fixed UUID through ConfigurationEntityService
 * as an internal request. If the record is found, it returns without changing anything. Otherwise
 * it creates a record under that same UUID with port 443 and a fixed name. The deltaBootstrap flag
 * is ignored, so the same check runs on every bootstrap.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class handles the creation of DataInterfaceHttpsPort instance.
 *
 */
@BootstrapComponent(name = "DataInterfaceHttpsPortBootstrap",
        description = "Installing Data Interface Https Port")
public class DataInterfaceHttpsPortBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataInterfaceHttpsPortBootstrap.class);

    private ConfigurationEntityService configurationEntityService;

    /**
     * Initializes a new instance of the {@link DataInterfaceHttpsPortBootstrap} class.
     *
     * @param configurationEntityService The configuration entity service.
     */
    @Autowired
    public DataInterfaceHttpsPortBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    /**
     * Creates DataInterfaceHttpsPort object with default value if it does not already exist in the database.
     *
     * @param deltaBootstrap True if only new components should be bootstrapped (not used).
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Start DataInterfaceHttpsPort bootstrap");

        // The request is marked internal with an empty user name, and the same parameter object is
        // reused for both the lookup and the create.
        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // This UUID must match the one set on the new object below; if they differed, the lookup
        // would never find the record and each run would attempt another create.
        DataInterfaceHttpsPort existingDataIntfHttpsPort = configurationEntityService
                .getObjectByUuid(DataInterfaceHttpsPort.class, "00000004-0000-0000-0000-000000000014", serviceParam);

        // An existing record is left untouched, so whatever port is already stored survives later
        // bootstraps.
        if (existingDataIntfHttpsPort != null) {
            LOGGER.info("DataInterfaceHttpsPort object exists in database: Not adding or updating settings during " +
                    "bootstrap.");
            return;
        }

        DataInterfaceHttpsPort newDataInterfaceHttpsPort = new DataInterfaceHttpsPort();
        newDataInterfaceHttpsPort.setUuid("00000004-0000-0000-0000-000000000014");
        // 443 is the standard HTTPS port, used as the default value.
        newDataInterfaceHttpsPort.setHttpsPort(443);
        newDataInterfaceHttpsPort.setName("DataInterfacesHttpsAccess");

        configurationEntityService.create(DataInterfaceHttpsPort.class, newDataInterfaceHttpsPort,
                serviceParam);
        LOGGER.info("DataInterfaceHttpsPort object created during bootstrap");
    }

}

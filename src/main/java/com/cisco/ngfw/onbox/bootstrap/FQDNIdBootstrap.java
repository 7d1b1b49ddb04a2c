/*
 * Makes sure one FQDNId record exists in the management entity repository. It looks the record up
 * by a fixed UUID and creates it with a current FQDN id of 1000 only when the lookup returns null,
 * so repeated bootstrap runs leave an existing counter untouched.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FQDNId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bootstrap Implementation for FQDN.
 *
 */
@BootstrapComponent(name = "FQDNIdBootstrap",
        description = "Setting up Fully Qualified Domain Name (FQDN)")
public class FQDNIdBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(FQDNIdBootstrap.class);
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    public FQDNIdBootstrap(ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }


    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Starting createFQDNIdObject");
        // The lookup and the create both use this one internal-source parameter.
        ServiceParam serviceParam =
                new ServiceParam().userName("")
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);


        // do bootstrap FQDN only if not already done.
        FQDNId fqdnId = managementEntityRepository.getObjectByUuid(FQDNId.class,
                "00000010-0000-0000-0000-000000000001", serviceParam);
        if (null == fqdnId) {
            fqdnId = new FQDNId();
            // The lookup and the create use the same UUID literal, so a later run finds this
            // record and skips creation. Changing one literal without the other would create a
            // record on every run.
            fqdnId.setCurrentFqdnId(1000L);
            fqdnId.setUuid("00000010-0000-0000-0000-000000000001");
            managementEntityRepository.create(FQDNId.class, fqdnId, serviceParam);
            LOGGER.info("Created FQDNIdObject with current FQDN id 1000");
        }
    }
}

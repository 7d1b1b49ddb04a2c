/*
 * Creates the DHCP server container record, with a fixed UUID and name, through the configuration
 * entity service when no record with that UUID is stored; otherwise it only logs that the
 * container exists.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
        name = "DHCPServerContainerBootstrap",
        description = "Setting up DHCP Servers Container"
)
public class DHCPServerContainerBootstrap extends EntityBootstrap
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DHCPServerContainerBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The UUID used for the lookup is the same one set on the new object below, which keeps
        // repeated runs from creating a second container.
        DHCPServerContainer dhcpServerContainer = configurationEntityService.getObjectByUuid(DHCPServerContainer.class,"a47ce00c-fe55-11e4-8e99-f73968181bfd", serviceParam);
        if (null != dhcpServerContainer)
        {
            // DHCPServerContainer is present no need to create
            LOGGER.info("There is already a DHCPServerContainer.");
        }
        else {
            dhcpServerContainer = new DHCPServerContainer();
            dhcpServerContainer.setUuid("a47ce00c-fe55-11e4-8e99-f73968181bfd");
            // The name is set only on creation; an existing container keeps whatever name it
            // already has.
            dhcpServerContainer.setName("DHCP-Server-Container");
            configurationEntityService.create(DHCPServerContainer.class,dhcpServerContainer,serviceParam);
        }

    }
}

/*
 * Makes sure exactly one DHCP relay service configuration entity exists when the bootstrap runs.
 * It reads every existing entity through the configuration entity service as an internal request.
 * If exactly one is found, nothing changes. If none is found, it creates one with both relay
 * timeouts set to 60. If more than one is found, it fails with a validation error.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DHCPRelayService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "DHCPRelayServiceBootstrap", description = "Installing DHCP Relay Service")
public class DHCPRelayServiceBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(DHCPRelayServiceBootstrap.class);

    /**
     * These defaults are applied only to a newly created entity, so the timeouts of an existing
     * entity are never overwritten.
     */
    private static final int IPV4_RELAY_TIMEOUT = 60;
    private static final int IPV6_RELAY_TIMEOUT = 60;

    private ConfigurationEntityService configurationEntityService;

    @Autowired
    public DHCPRelayServiceBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    @Override
    public void bootstrapEntities(boolean isDeltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("DHPRelay bootstrap - start");
        // The same internal request parameters, with an empty user name, are reused for both the
        // read and the create.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<DHCPRelayService> entities = configurationEntityService.getAll(DHCPRelayService.class, serviceParam);
        // A count of exactly one means bootstrap already ran, so repeated runs change nothing.
        if (entities.getCount() == 1) {
            LOGGER.info("dhcp relay entity already exists");
        } else {
            // Two or more entities abort the bootstrap instead of choosing one of them.
            if (entities.getCount() != 0) {
                LOGGER.error("multiple entries found, size: {}", entities.getCount());
                throw new NGFWApplicationException(new ApplicationException("VAL.multipleDHCPRelayEntities", new String[0]));
            }
            // Reached only when the count is zero.
            DHCPRelayService relay = new DHCPRelayService();
            relay.setIpv4RelayTimeout(IPV4_RELAY_TIMEOUT);
            relay.setIpv6RelayTimeout(IPV6_RELAY_TIMEOUT);
            configurationEntityService.create(DHCPRelayService.class, relay, serviceParam);
            LOGGER.info("bootstrapped dhcp relay entity");
        }
        LOGGER.info("DHPRelay bootstrap - end");
    }
}

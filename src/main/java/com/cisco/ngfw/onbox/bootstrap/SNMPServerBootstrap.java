/*
 * Creates one enabled SNMP server settings object, named SNMPServerSettings with community
 * "public", when the configuration store holds no SNMPServer at all. Any existing SNMPServer,
 * whatever its name or settings, stops the creation, so at most one default is ever added by this
 * step. The annotation requires EncryptionKeyBootstrap to run first and marks the step as not
 * immediate. The community is stored as an EncryptedString.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.snmp.SNMPServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Set up a default SNMPServer. Checks for the SNMPServer exists, so we do not create duplicate.
 */
@BootstrapComponent(name = "SNMPServerBootstrap", description = "Setting up SNMP server", requires = "EncryptionKeyBootstrap", immediate = false)
public class SNMPServerBootstrap extends EntityBootstrap {
    public static final String SNMP_SERVER_NAME = "SNMPServerSettings";

    // Default community set on the created SNMPServer
    public static final String DEFAULT_COMMUNITY_VALUE = "public";

    private static Logger logger = LoggerFactory.getLogger(SNMPServerBootstrap.class);

    /**
     * Injected through the constructor, so the service is set once when the object is built.
     */
    private final ConfigurationEntityService configurationEntityService;

    @Autowired
    public SNMPServerBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Only the count of the returned list is used; its entries are never inspected.
        EntityList<SNMPServer> snmpServers = configurationEntityService.getAll(SNMPServer.class, serviceParam);

        // Make sure that the object does not exist
        if (0L < snmpServers.getCount()) {
            // Any count of one or more means some SNMPServer already exists, so nothing is
            // created.
            logger.info("There is already a SNMPServer.");
            return;
        }

        logger.info("SNMPServer Create - START");

        SNMPServer snmpServer = new SNMPServer();
        // The plain default value is wrapped in an EncryptedString before it is stored.
        snmpServer.setCommunity(new EncryptedString(DEFAULT_COMMUNITY_VALUE));
        snmpServer.setName(SNMP_SERVER_NAME);
        snmpServer.setEnabled(true);

        configurationEntityService.create(SNMPServer.class, snmpServer, serviceParam);

        logger.info("SNMPServer Create - END");
    }
}

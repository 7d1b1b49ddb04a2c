/*
 * At system startup, looks up the single SmartAgentConnection stored in the management repository
 * and, if there is one, initializes the SmartAgentManager through SmartAgentManagerAssistant. The
 * smart agent supplier passed in depends on the connection type. A UNIVERSAL_PLR connection gets
 * the PLR agent from SmartAgentFactory, and any other type gets the regular agent. With no stored
 * connection, nothing is initialized. An NGFWApplicationException raised during initialization is
 * logged and swallowed.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.NgfwSystemStartupListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SmartLicensingStartupListener implements NgfwSystemStartupListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    //provide a bean order
    public static final int BEAN_ORDER = 1002;

    private final SmartAgentManager smartAgentManager;
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Creates a SmartAgent startup listener
     *
     * @param smartAgentManager
     * @param managementEntityRepository
     */
    @Autowired
    public SmartLicensingStartupListener(SmartAgentManager smartAgentManager, ManagementEntityRepository managementEntityRepository) {
        this.smartAgentManager = smartAgentManager;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void onSystemStartup(ApplicationContext applicationContext) {
        LOGGER.info("SmartLicensing Startup Listener Invoked");
        SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        // When no connection singleton is stored, the Optional is empty and the manager is left
        // uninitialized.
        Optional.ofNullable(connection).ifPresent(this::initializeSmartAgentManager);
    }

    /**
     * Initialises the SmartAgentManager with the smart agent matching the connection type
     *
     * @param connection current connection
     */
    private void initializeSmartAgentManager(SmartAgentConnection connection) {
        try {
            // Only UNIVERSAL_PLR selects the PLR agent; a null connection and every other
            // connection type fall through to the regular agent.
            if (connection != null && connection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
                SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgentPLR);
            } else {
                SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
            }
        } catch (NGFWApplicationException ex) {
            // The exception is logged and not rethrown, so a failed initialization does not abort
            // the startup sequence.
            LOGGER.error("Exception occurred while trying to initialize the Smart Agent Manager " + ex.getMessage());
        }
    }
}

/*
 * At application startup, loads the stored SmartAgentConnection and, if one exists, initializes
 * the SmartAgentManager with the smart agent factory method that fits the connection type.
 * Initialization is synchronous, so startup handling waits until the agent is enabled, fails, or
 * the assistant's polling limit runs out. A failed initialization is logged and not rethrown.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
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
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Handles smart licensing startup such that SmartAgentManager is up at system startup.
 */
public class SmartLicensingStartupListener implements NgfwApplicationStartupListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    public static final int BEAN_ORDER = 1002;

    private final SmartAgentManager smartAgentManager;

    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public SmartLicensingStartupListener(SmartAgentManager smartAgentManager,
            ManagementEntityRepository managementEntityRepository) {
        this.smartAgentManager = smartAgentManager;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        LOGGER.info("SmartLicensing Startup Listener Invoked");
        SmartAgentConnection connection =
                Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);

        // With no stored connection, this method does nothing.
        Optional.ofNullable(connection).ifPresent(this::initializeSmartAgentManager);
    }

    /**
     * UNIVERSAL_PLR connections use getSmartAgentPLR. Every other type, including a null type,
     * uses getSmartAgent.
     */
    private void initializeSmartAgentManager(final SmartAgentConnection connection) {
        try {
            if (connection != null && connection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
                // PLR connections use the PLR smart agent
                SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgentPLR);
            } else {
                SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
            }
        } catch (NGFWApplicationException ex) {
            // The checked initialization failure is logged here so that startup event handling
            // carries on.
            LOGGER.error("Exception occurred while trying to initialize the Smart Agent Manager " + ex.getMessage());
        }
    }
}

package com.cisco.ngfw.onbox.external.sse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parent class for all SSE services that store their state in connector.toml file. It allows to modify the state of
 * the service by updating connector.toml and then setting the state in the connector by restarting its process (which
 * reads the connector.toml file after it starts).
 */
abstract class ConnectorTomlRelatedSseService implements SseService {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final SseConnectorProcess sseProcess;

    ConnectorTomlRelatedSseService(SseConnectorProcess sseProcess) {
        this.sseProcess = sseProcess;
    }

    @Override
    public void enable() throws SseConnectorException {
        updatePropertyTo(true);
    }

    @Override
    public void disable() throws SseConnectorException {
        updatePropertyTo(false);
    }

    abstract void updatePropertyInTomlFileTo(boolean value) throws SseConfigurationException;

    /**
     * The toml file is written before the restart because the connector reads connector.toml only
     * when it starts. If the write fails, no restart happens.
     */
    private void updatePropertyTo(boolean newValue) throws SseConnectorException {
        try {
            updatePropertyInTomlFileTo(newValue);
            sseProcess.restart();
        } catch (SseConfigurationException | SseProcessException e) {
            // The cause is only logged; callers receive a localized message key, not the
            // underlying error.
            LOGGER.error("Update of Cloud service has failed: " + e.getMessage());
            throw SseConnectorException.withLocalization("GENERAL.failedToToggleCloudServiceState");
        }
    }
}

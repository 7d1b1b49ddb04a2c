/*
 * Handles the cloud-events setting in the connector TOML. The base class receives the connector
 * process, and this subclass supplies only the write, passing the boolean on to
 * ConnectorTomlEditor.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;

class CloudEventsService extends ConnectorTomlRelatedSseService{
    private final ConnectorTomlEditor tomlEditor;

    CloudEventsService(ConnectorTomlEditor tomlEditor, SseConnectorProcess sseProcess) {
        super(sseProcess);
        this.tomlEditor = tomlEditor;
    }

    @Override
    void updatePropertyInTomlFileTo(boolean newValue) throws SseConfigurationException {
        tomlEditor.updateCloudEventsPropertyTo(newValue);
    }
}

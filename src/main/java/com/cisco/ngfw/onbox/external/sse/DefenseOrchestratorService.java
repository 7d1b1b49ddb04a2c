/*
 * Turns enabling or disabling this cloud service into a write of the boolean to the connector's
 * CDO property through the TOML editor, leaving the rest to the base class.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;

class DefenseOrchestratorService extends ConnectorTomlRelatedSseService {

    private final ConnectorTomlEditor tomlEditor;

    DefenseOrchestratorService(ConnectorTomlEditor tomlEditor, SseConnectorProcess sseProcess) {
        super(sseProcess);
        this.tomlEditor = tomlEditor;
    }

    @Override
    void updatePropertyInTomlFileTo(boolean newValue) throws SseConfigurationException {
        tomlEditor.updateCdoPropertyTo(newValue);
    }
}

package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/** A class to represent context creation request */
public class ContextCreationRequest {
    private ClientInfo clientInfo;
    private Settings settings;

    /**
     * Parametrized Constructor for ContextCreationRequest class
     * @param clientInfo client information
     * @param settings configurations
     */
    public ContextCreationRequest(final ClientInfo clientInfo, final Settings settings) {
        this.clientInfo = clientInfo;
        this.settings = settings;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(final ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(final Settings settings) {
        this.settings = settings;
    }
}

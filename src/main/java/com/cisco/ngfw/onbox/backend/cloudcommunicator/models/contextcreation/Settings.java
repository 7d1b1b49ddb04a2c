/*
 * Combines Client, Exchange and DataInput into the settings that ContextCreationRequest sends with
 * its client info. Each part can be passed to the constructor at once or set later, and any part
 * left out stays null. The getters hand back the same objects that were stored, so changes made
 * through them show up in these settings.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/**
 * A class that represents setting and parameters of client.
 */
public class Settings {
    private Client client;
    private Exchange exchange;
    private DataInput dataInput;

    public Settings() {
        // Default Settings
    }

    public Settings(final Client client, final Exchange exchange, final DataInput dataInput) {
        this.client = client;
        this.exchange = exchange;
        this.dataInput = dataInput;
    }
    public Client getClient() {
        return client;
    }

    public void setClient(final Client client) {
        this.client = client;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public void setExchange(final Exchange exchange) {
        this.exchange = exchange;
    }

    public DataInput getDataInput() {
        return dataInput;
    }

    public void setDataInput(final DataInput dataInput) {
        this.dataInput = dataInput;
    }
}

/*
 * Operational status of the cloud connection: the network server in use, a connected flag and a
 * free-form status string.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.OperationalEntity;

public class AMPCloudConnectionStatus extends OperationalEntity {

    public AMPServer getAmpNetworkServer() {
        return ampNetworkServer;
    }

    public void setAmpNetworkServer(AMPServer ampNetworkServer) {
        this.ampNetworkServer = ampNetworkServer;
    }

    private AMPServer    ampNetworkServer;

    private boolean      connected;

    private String       ampCloudStatus;

    /**
     * The getter uses a "get" prefix even though it returns a primitive boolean, so the bean
     * property is named "connected".
     */
    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getAmpCloudStatus() {
        return ampCloudStatus;
    }

    public void setAmpCloudStatus(String ampCloudStatus) {
        this.ampCloudStatus = ampCloudStatus;
    }

}

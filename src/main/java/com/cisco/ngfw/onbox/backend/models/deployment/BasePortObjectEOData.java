package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * Base of the exported port objects: the IP protocol number and the port (or port range), both as
 * text.
 */
public abstract class BasePortObjectEOData extends BaseObjectEOData {

    private String protocol;

    private String port;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}

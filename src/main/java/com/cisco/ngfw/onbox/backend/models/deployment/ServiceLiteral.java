package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * A port given inline in a rule: its name, the IP protocol number and the port.
 */
public class ServiceLiteral {

    private String name;

    private String protocol;

    private String port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

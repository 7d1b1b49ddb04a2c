/*
 * Model of the cipher suites for one protocol version and security level, held as plain settable
 * fields with no validation and nothing derived between them.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Set;

/**
 * The cipher suites OpenSSL offers for one protocol version and security level; the name joins
 * the two.
 */
public class OpenSSLCipherInfo extends OperationalEntity {

    private String name;

    private String protocolVersion;

    private String securityLevel;

    private Set<String> cipherSuites;

    public String getName() {
        return name;
    }

    /**
     * Sets name alone; changing protocolVersion or securityLevel does not rebuild it, so the
     * caller keeps the three in step.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public Set<String> getCipherSuites() {
        return cipherSuites;
    }

    /**
     * Stored by reference and null until set.
     */
    public void setCipherSuites(Set<String> cipherSuites) {
        this.cipherSuites = cipherSuites;
    }
}

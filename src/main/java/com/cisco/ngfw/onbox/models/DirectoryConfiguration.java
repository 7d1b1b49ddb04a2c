/*
 * Connection settings for a directory server: host name, port, encryption protocol and CA
 * certificate, an optional interface, and a resolved IP field that is kept out of JSON.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class DirectoryConfiguration extends NestedEntity {

    /**
     * Used as the initial value of port, so a configuration that never sets a port keeps 389.
     */
    public static final int DEFAULT_DIRECTORY_PORT = 389;

    @NotNull
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostname;

    /**
     * Required, so setting it to null fails validation even though it starts at the default.
     */
    @NotNull
    private Integer port = DEFAULT_DIRECTORY_PORT;

    /**
     * Starts at NONE; the certificate field below is checked through Valid only when present.
     */
    private EncryptionProtocol encryptionProtocol = EncryptionProtocol.NONE;

    @Valid
    private ExternalCACertificate encryptionCert;

    /**
     * Never read from or written to JSON, so only code sets it; its IP constraint, unlike the DHCP
     * ones, refuses loopback.
     */
    @JsonIgnore
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private String resolvedIP;

    public InterfaceBase getInterfaceObj() {
        return interfaceObj;
    }

    public void setInterfaceObj(InterfaceBase interfaceObj) {
        this.interfaceObj = interfaceObj;
    }

    /**
     * Declared after its accessors; in JSON it is the "interface" key, and it may stay null.
     */
    @NotMemberInterface(dependingObjectName = "Directory configuration")
    @JsonProperty("interface")
    private InterfaceBase interfaceObj = null;

    public String getResolvedIP() {
        return resolvedIP;
    }

    public void setResolvedIP(String resolvedIP) {
        this.resolvedIP = resolvedIP;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public EncryptionProtocol getEncryptionProtocol() {
        return encryptionProtocol;
    }

    public void setEncryptionProtocol(EncryptionProtocol encryptionProtocol) {
        this.encryptionProtocol = encryptionProtocol;
    }

    public ExternalCACertificate getEncryptionCert() {
        return encryptionCert;
    }

    public void setEncryptionCert(ExternalCACertificate encryptionCert) {
        this.encryptionCert = encryptionCert;
    }
}

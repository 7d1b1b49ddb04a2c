package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One directory server of a realm: host name, port, encryption and the uuid of the CA certificate
 * used for encryption, and the connection timeout set by the realm.
 */
public class DirectoryConfigurationEntry {

    @JsonProperty("hostname")
    private String hostname;

    @JsonProperty("port")
    private Integer port;

    @JsonProperty("encryption")
    private String encryption;

    @JsonProperty("encryption_cert")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String encryptionCert;

    @JsonProperty("timeout")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String timeout;

    public DirectoryConfigurationEntry(DirectoryConfiguration directoryConfiguration) {
        this.hostname = directoryConfiguration.getHostname();
        this.port = directoryConfiguration.getPort();
        if (directoryConfiguration.getEncryptionProtocol() != null) {
            this.encryption = directoryConfiguration.getEncryptionProtocol().name();
        }
        if (directoryConfiguration.getEncryptionCert() != null) {
            this.encryptionCert = directoryConfiguration.getEncryptionCert().getUuid();
        }
    }

    public String getHostname() {
        return hostname;
    }

    public Integer getPort() {
        return port;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getEncryptionCert() {
        return encryptionCert;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}

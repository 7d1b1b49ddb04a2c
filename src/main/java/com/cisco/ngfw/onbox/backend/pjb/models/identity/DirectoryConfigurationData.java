/*
 * Flattens one directory server configuration into string fields for serialization, either from a
 * DirectoryConfiguration model or from a stored map. The model path maps the protocol enum to a
 * short keyword and fixes the timeout. When a certificate is attached, it also fills the cert and
 * key strings from EncryptionUtil.decrypt, along with the certificate id. The map path reads back
 * only protocol, host, port, timeout and the optional certificate id, so certString and keyString
 * stay null there.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.identity;

import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * Class for deserializing directory configuration data
 */
public class DirectoryConfigurationData {
    private String encryptionProtocol;
    private String hostname;
    private String port;
    private String timeout;
    private String certString;
    private String keyString;
    private String sslCertUUID;

    @JsonCreator
    public DirectoryConfigurationData(DirectoryConfiguration directoryConfiguration) {
        // The protocol and port must be non-null, since toString is called on both. STARTTLS
        // becomes "tls", LDAPS becomes "ssl", and any other name becomes "none".
        String protocol = directoryConfiguration.getEncryptionProtocol().toString();
        if(protocol.equals("STARTTLS")){
            this.encryptionProtocol = "tls";
        } else if(protocol.equals("LDAPS")) {
            this.encryptionProtocol = "ssl";
        } else if(protocol.equals("NONE")) {
            this.encryptionProtocol = "none";
        } else {
            this.encryptionProtocol = "none";
        }
        this.hostname = directoryConfiguration.getHostname();
        this.port = directoryConfiguration.getPort().toString();
        // The timeout is always the fixed string "30" and is not read from the model.
        this.timeout =  "30";
        // Without a certificate, certString, keyString and sslCertUUID remain null.
        if(directoryConfiguration.getEncryptionCert() != null){
            String certString = directoryConfiguration.getEncryptionCert().getCert().getEncryptedString();
            String keyString = directoryConfiguration.getEncryptionCert().getPrivateKey().getEncryptedString();
            this.certString = EncryptionUtil.decrypt(certString);
            this.keyString = EncryptionUtil.decrypt(keyString);
            this.sslCertUUID = directoryConfiguration.getEncryptionCert().getUuid();
        }
    }

    public DirectoryConfigurationData(Map<String, Object>map){
        // These four keys must be present and non-null, or toString throws NullPointerException.
        this.encryptionProtocol = map.get("encryptionProtocol").toString();
        this.hostname = map.get("hostname").toString();
        this.port = map.get("port").toString();   
        this.timeout = map.get("timeout").toString();
        // The certificate id is optional and is set only when the key holds a value.
        if(map.get("sslCertUUID") != null) {
            this.setSslCertUUID(map.get("sslCertUUID").toString());
        }

    }

    public String getHostname() {
        return this.hostname;
    }
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    public String getPort() {
        return this.port;
    }
    public void setPort(String port) {
        this.port = port;
    }
    public String getTimeout() {
        return this.timeout;
    }
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
    public String getEncryptionProtocol() {
        return this.encryptionProtocol;
    }
    public void setEncryptionProtocol(String encryptionProtocol) {
        this.encryptionProtocol = encryptionProtocol;
    }
    public String getCertString() {
        return certString;
    }
    public void setCertString(String certString) {
        this.certString = certString;
    }
    public String getKeyString() {
        return keyString;
    }
    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }
	public String getSslCertUUID() {
		return sslCertUUID;
	}
	public void setSslCertUUID(String sslCertUUID) {
		this.sslCertUUID = sslCertUUID;
	}
    
    


}

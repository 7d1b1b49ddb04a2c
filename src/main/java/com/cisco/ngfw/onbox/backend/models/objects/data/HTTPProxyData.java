/*
 * Holds HTTP proxy settings (server, port, authentication flag, username, enabled flag and a
 * password) as an ObjectData payload. Jackson builds it through the annotated constructor, and a
 * second constructor fills it from a map. Both constructors route values through the setters. The
 * password arrives encrypted and is stored decrypted, so getPassword returns plaintext.
 */
package com.cisco.ngfw.onbox.backend.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class HTTPProxyData extends ObjectData{
    String proxyServer;
    int port;
    boolean authenticate;
    boolean enabled;
    String username;
    String password;

    /**
     * Jackson's entry point: each field comes from the JSON property of the same name, and the
     * password is handed to setPassword as an EncryptedString.
     */
    @JsonCreator
    public HTTPProxyData(@JsonProperty("proxyServer") String proxyServer, @JsonProperty("port") int port,
            @JsonProperty("authenticate") boolean authenticate, @JsonProperty("username") String username,
            @JsonProperty("password") EncryptedString password, @JsonProperty("enabled") boolean enabled) {
        setProxyServer(proxyServer);
        setPort(port);
        setAuthenticate(authenticate);
        setUsername(username);
        setPassword(password);
        setEnabled(enabled);

    }

    /**
     * The map must hold non-null proxyServer, username and password entries, since toString is
     * called on each lookup and a missing key throws NullPointerException.
     */
    public HTTPProxyData(Map<String, Object> map) {
        setProxyServer(map.get("proxyServer").toString());
        setPort(port);
        setAuthenticate(authenticate);
        setUsername(map.get("username").toString());
        setPassword(new EncryptedString(map.get("password").toString()));
        setEnabled(enabled);
    }


    public String getProxyServer() {
        return this.proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getAuthenticate() {
        return this.authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Decrypts through EncryptionUtil; a null argument or an empty encrypted string skips decrypt
     * and leaves the field null.
     */
    public void setPassword(EncryptedString password) {
        String decryptedString=null;
        if(password != null && !password.getEncryptedString().isEmpty()) {
            decryptedString = EncryptionUtil.decrypt(password.getEncryptedString());
        }
        this.password=decryptedString;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}

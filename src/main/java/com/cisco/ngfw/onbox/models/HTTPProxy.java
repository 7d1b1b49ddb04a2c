/*
 * A management entity for the proxy settings: on or off, server and port, and optional
 * credentials, with the password held as EncryptedString.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/**
 * The HTTP proxy the device reaches outside services through; one entry, kept in step with the
 * platform's proxy file.
 */
public class HTTPProxy extends ManagementEntity implements SaveAndApply {

    /**
     * Boxed and FALSE by default, so a new entry starts off; the setter still accepts null.
     */
    private Boolean enabled = Boolean.FALSE;

    /**
     * The pattern rejects any semicolon, and NgfwSafeHtml with whitelist NONE reports HTML in the
     * name.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String proxyServer;

    /**
     * An int with no range check here; it is 0 unless set.
     */
    private int port;

    /**
     * FALSE by default, like enabled.
     */
    private Boolean authenticate = Boolean.FALSE;

    /**
     * The same two checks as the server name.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String username;

    /**
     * Held as EncryptedString rather than plain text, and not checked by a pattern.
     */
    private EncryptedString password;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Boolean getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(Boolean authenticate) {
        this.authenticate = authenticate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public EncryptedString getPassword() {
        return password;
    }

    public void setPassword(EncryptedString password) {
        this.password = password;
    }
}

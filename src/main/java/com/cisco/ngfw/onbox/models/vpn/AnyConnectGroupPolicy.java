/*
 * Group policy settings for an AnyConnect VPN connection: a login banner, connection and idle
 * timeouts, the client profiles to hand out and the browser proxy settings. The class only stores
 * these values; its validation annotations reject semicolons and HTML in the text fields and
 * require a name and a proxy type.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 *
 * AnyConnect Group Policy is a part of AnyConnect Vpn Connection.
 */
public class AnyConnectGroupPolicy extends ConfigEntity {

    /**
     * Name is required, at most 65 characters long and must not contain a semicolon.
     */
    @NotNull
    @Length(max = 65, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @Override
    public String getName() {
        return name;
    }

    /**
     * Unlike the other text patterns here, [^;] also matches line breaks, so a banner may span
     * several lines while still holding no semicolon; a null banner passes.
     */
    @Pattern(regexp = "^[^;]*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String banner = null;

    /**
     * Neither timeout is range-checked here; null is the default and is allowed.
     */
    private Integer maxConnectionTimeout = null;

    private Integer idleTimeout = null;

    /**
     * A TreeSet orders and deduplicates profiles by their compareTo, so two profiles comparing
     * equal are kept only once; the getter returns this set itself, not a copy.
     */
    private SortedSet<AnyConnectClientProfile> clientProfiles = new TreeSet<>();

    @NotNull
    private BrowserProxyType browserProxyType = BrowserProxyType.NO_PROXY;

    /**
     * The '.' in this pattern does not match line terminators, so besides a semicolon a line break
     * also fails validation; null passes.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String proxyServer = null;

    private Integer proxyPort = null;

    /**
     * Starts empty rather than null; the setter stores whatever set is passed, including null.
     */
    private SortedSet<ServerHostAndPort> proxyExceptions = new TreeSet<>();

    public AnyConnectGroupPolicy() {
        super();
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public Integer getMaxConnectionTimeout() {
        return maxConnectionTimeout;
    }

    public void setMaxConnectionTimeout(Integer maxConnectionTimeout) {
        this.maxConnectionTimeout = maxConnectionTimeout;
    }

    public Integer getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Integer idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public SortedSet<AnyConnectClientProfile> getClientProfiles() {
        return clientProfiles;
    }

    public void setClientProfiles(SortedSet<AnyConnectClientProfile> clientProfiles) {
        this.clientProfiles = clientProfiles;
    }

    public BrowserProxyType getBrowserProxyType() {
        return browserProxyType;
    }

    public void setBrowserProxyType(BrowserProxyType browserProxyType) {
        this.browserProxyType = browserProxyType;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public SortedSet<ServerHostAndPort> getProxyExceptions() {
        return proxyExceptions;
    }

    public void setProxyExceptions(SortedSet<ServerHostAndPort> proxyExceptions) {
        this.proxyExceptions = proxyExceptions;
    }

    public enum BrowserProxyType {
        NO_PROXY, NO_MODIFY, AUTO_DETECT, USE_SERVER
    }

}

/*
 * Jackson binding target that keeps every attribute as a string exactly as the chassis sends it,
 * including the port, order, retries and timeout numbers. Nothing is parsed or checked here, and
 * unknown keys are ignored.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One RADIUS server of the chassis AAA settings; order "1" is the primary, "2" the secondary.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AAARadiusProvider extends SSPEntity {

    private String name;
    private String authPort;
    /**
     * Holds the server's key text as received; the getter returns it unchanged.
     */
    private String key;
    private String descr;
    /**
     * A string, so the primary and secondary are the texts "1" and "2", not numbers.
     */
    private String order;
    /**
     * Per-server values, kept apart from the endpoint-wide retries and timeout of AAARadiusEpItem.
     */
    private String retries;
    private String timeout;
    private String dn;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthPort() {
        return authPort;
    }

    public void setAuthPort(String authPort) {
        this.authPort = authPort;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getRetries() {
        return retries;
    }

    public void setRetries(String retries) {
        this.retries = retries;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }
}

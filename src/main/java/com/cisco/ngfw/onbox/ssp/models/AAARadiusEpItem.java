/*
 * Jackson binding target for the endpoint JSON, with retries and timeout kept as the strings the
 * chassis sends. The provider list is either replaced whole through the setter or grown one server
 * at a time through addAaaRadiusProvider.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * The chassis RADIUS endpoint: retries, timeout and its servers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AAARadiusEpItem extends SSPEntity {

    private String descr;
    private String retries;
    private String timeout;
    /**
     * Starts empty, so adding works on a fresh object; add appends to whatever list the setter
     * last stored, which is kept without a copy.
     */
    private List<AAARadiusProvider> aaaRadiusProvider = new ArrayList<>();

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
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

    public List<AAARadiusProvider> getAaaRadiusProvider() {
        return aaaRadiusProvider;
    }

    public void setAaaRadiusProvider(List<AAARadiusProvider> aaaRadiusProvider) {
        this.aaaRadiusProvider = aaaRadiusProvider;
    }

    public void addAaaRadiusProvider(AAARadiusProvider provider) {
        aaaRadiusProvider.add(provider);
    }
}

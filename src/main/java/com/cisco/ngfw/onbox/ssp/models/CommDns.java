/*
 * Jackson-bound DNS settings: a domain string plus a list of CommDnsProvider entries.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CommDns extends SSPEntity {

    /**
     * Initialized empty, so a fresh instance, or JSON without this property, yields an empty list
     * rather than null.
     */
    private List<CommDnsProvider> commDnsProvider = new ArrayList<>();

    private String domain;

    public CommDns() {
    }

    public List<CommDnsProvider> getCommDnsProvider() {
        return commDnsProvider;
    }

    public void setCommDnsProvider(List<CommDnsProvider> commDnsProvider) {
        this.commDnsProvider = commDnsProvider;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}

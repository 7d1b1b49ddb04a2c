/*
 * Jackson binding target in which name holds the server address and order its place, both as plain
 * strings.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One DNS server of the chassis DNS service: its address and its place in the search order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommDnsProvider extends SSPEntity {

    private String name;
    /**
     * Text such as "1", so sorting on it as a string puts "10" before "2".
     */
    private String order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}

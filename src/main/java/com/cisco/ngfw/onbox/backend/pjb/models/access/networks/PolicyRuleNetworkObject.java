/*
 * Builds a single network object entry, always typed OBJECT, with the JSON value kept in ip and
 * the id kept in the inherited value field.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleNetworkObject extends BaseNetwork {
    private String ip;

    @JsonCreator
    public PolicyRuleNetworkObject(@JsonProperty("value") final String ipValue, @JsonProperty("id") final String uuid, @JsonProperty("name") final String name, @JsonProperty("type") final String ignoreType) {
        this.type = BaseNetworkType.OBJECT;
        this.setIp(ipValue);
        this.name = name;
        this.value = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ipValue) {
        this.ip = ipValue;
    }
}

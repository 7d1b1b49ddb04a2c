/*
 * The one concrete NeighborHops subtype here, holding a required hop count for TTL security.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class NeighborTTLSecurityHop extends NeighborHops {

    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 254, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Represents the number of hops that separate the eBGP peers." +
            "The TTL value is calculated by the router from the configured hop-count argument. Valid values are from 1 to 254.")
    private Integer neighborTtlSecurityHops;

    public Integer getNeighborTtlSecurityHops() {
        return neighborTtlSecurityHops;
    }

    public void setNeighborTtlSecurityHops(Integer neighborTtlSecurityHops) {
        this.neighborTtlSecurityHops = neighborTtlSecurityHops;
    }
}

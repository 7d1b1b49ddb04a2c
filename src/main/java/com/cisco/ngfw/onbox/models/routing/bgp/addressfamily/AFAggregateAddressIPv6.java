/*
 * Adds to the shared aggregate-address settings the IPv6 network being aggregated, the one field
 * this subclass requires.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * AFAggregateAddressIPv6 Class
 *
 * Use the command aggregate-address ipv6 network under router address-family configuration mode.
 */
public class AFAggregateAddressIPv6 extends AFAggregateAddress {

    /**
     * Required with no default, so a new entry fails validation with VAL.nullValue until a network
     * is set; the Match constraint is declared for the IPv6 protocol with the message key
     * VAL.onlyIPv6NetworkObjectsAllowed.
     */
    @JsonPropertyDescription("An instance of type NetworkObject that represents the IPv6 aggregate address.")
    @NotNull(message = "VAL.nullValue")
    @Match(protocol = Match.IPProtocol.IPV6, message = "VAL.onlyIPv6NetworkObjectsAllowed")
    private NetworkObject ipv6AggregateNetwork;


    public NetworkObject getIpv6AggregateNetwork() {
        return ipv6AggregateNetwork;
    }

    public void setIpv6AggregateNetwork(NetworkObject ipv6AggregateNetwork) {
        this.ipv6AggregateNetwork = ipv6AggregateNetwork;
    }

}

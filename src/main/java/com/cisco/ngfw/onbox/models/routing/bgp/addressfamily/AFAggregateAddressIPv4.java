/*
 * Adds to the shared aggregate-address settings the IPv4 network being aggregated, the one field
 * this subclass requires.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * AFAggregateAddressIPv4 Class
 *
 * Use the command aggregate-address ipv4 network under router address-family configuration mode.
 */
public class AFAggregateAddressIPv4 extends AFAggregateAddress {

    /**
     * Required with no default, so a new entry fails validation with VAL.nullValue until a network
     * is set; the Match constraint is declared for the IPv4 protocol with the message key
     * VAL.onlyIPv4NetworkObjectsAllowed.
     */
    @JsonPropertyDescription("An instance of type NetworkObject that represents the IPv4 aggregate address.")
    @NotNull(message = "VAL.nullValue")
    @Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
    private NetworkObject ipv4AggregateNetwork;


    public NetworkObject getIpv4AggregateNetwork() {
        return ipv4AggregateNetwork;
    }

    public void setIpv4AggregateNetwork(NetworkObject ipv4AggregateNetwork) {
        this.ipv4AggregateNetwork = ipv4AggregateNetwork;
    }
}

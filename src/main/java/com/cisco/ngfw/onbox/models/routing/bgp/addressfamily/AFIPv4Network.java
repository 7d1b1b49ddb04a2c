/*
 * Names one IPv4 network for BGP to advertise, as the element type of the networks list in AFIPv4.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * AFIPv4Network Class
 *
 * Use the command network ipv4 {network|network_mask} under router address-family configuration mode.
 */
public class AFIPv4Network extends AFNetworkBase {

    /**
     * No default, so a new entry fails with VAL.nullValue until set; the Match constraint is
     * declared for IPv4 with the message key VAL.onlyIPv4NetworkObjectsAllowed.
     */
    @JsonPropertyDescription("An instance of type NetworkObject that represents the network that BGP will advertise.")
    @NotNull(message = "VAL.nullValue")
    @Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
    private NetworkObject ipv4Network;

    public NetworkObject getIpv4Network() {
        return ipv4Network;
    }

    public void setIpv4Network(NetworkObject ipv4Network) {
        this.ipv4Network = ipv4Network;
    }

}

/*
 * Names one IPv6 network for BGP to advertise, with an optional prefix name whose characters are
 * restricted, as the element type of the networks list in AFIPv6.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * AFIPv6Network Class
 *
 * Use the command network {prefix_name | ipv6 {network | network_mask} } under router address-family configuration mode.
 */
public class AFIPv6Network extends AFNetworkBase {

    @JsonPropertyDescription("Represents prefix name to be advertised.")
    @Pattern.List({
            // Both patterns must match the whole value: the first rejects any semicolon, and the
            // second allows only letters, digits, underscore, hyphen and dot, so pfx-1.a passes
            // while pfx 1 fails the second only.
            @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar"),
            @Pattern(regexp = "[\\w-.]*", message = "Val.prefixNameContainsInvalidChar")
    })
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String prefixName;

    @JsonPropertyDescription("An instance of type NetworkObject that represents the network that BGP will advertise.")
    @NotNull(message = "VAL.nullValue")
    @Match(protocol = Match.IPProtocol.IPV6, message = "VAL.onlyIPv6NetworkObjectsAllowed")
    private NetworkObject ipv6Network;

    public String getPrefixName() {
        return prefixName;
    }

    public void setPrefixName(String prefixName) {
        this.prefixName = prefixName;
    }

    public NetworkObject getIpv6Network() {
        return ipv6Network;
    }

    public void setIpv6Network(NetworkObject ipv6Network) {
        this.ipv6Network = ipv6Network;
    }
}

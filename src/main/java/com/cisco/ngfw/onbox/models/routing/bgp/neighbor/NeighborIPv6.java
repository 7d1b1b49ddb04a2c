/*
 * Extends NeighborBase with the IPv6 side of a BGP neighbor: the address, its prefix length and
 * IPv6 prefix-list filters. Each is constrained by annotations that a validator applies.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV6PrefixListFilter;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class NeighborIPv6 extends NeighborBase {

    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @JsonPropertyDescription("Represents neighbor ipv6 address.")
    private String ipv6Address;

    @JsonPropertyDescription("Represents prefix of the IPv6 address.")
    private Integer ipv6Prefix;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents neighbor distribute-lists for distributing BGP neighbor information as specified in an prefix list.")
    private List<IPV6PrefixListFilter> ipv6PrefixListFilter = new ArrayList<>();

    public String getIpv6Address() {
        return ipv6Address;
    }

    public void setIpv6Address(String ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    public Integer getIpv6Prefix() {
        return ipv6Prefix;
    }

    public void setIpv6Prefix(Integer ipv6Prefix) {
        this.ipv6Prefix = ipv6Prefix;
    }

    public List<IPV6PrefixListFilter> getIpv6PrefixListFilter() {
        return ipv6PrefixListFilter;
    }

    public void setIpv6PrefixListFilter(List<IPV6PrefixListFilter> ipv6PrefixListFilter) {
        this.ipv6PrefixListFilter = ipv6PrefixListFilter;
    }
}

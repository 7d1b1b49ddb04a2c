/*
 * Extends NeighborBase with the IPv4-only parts of a BGP neighbor: its dotted-quad address,
 * distribute lists, IPv4 prefix-list filters and an optional HA graceful-restart block. All rules
 * live in annotations checked by a validator. The getters hand out the live lists, so changes made
 * through them alter this entity.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV4PrefixListFilter;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class NeighborIPv4 extends NeighborBase {

    @Pattern(regexp = "(?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])",
            message = "VAL.invalidIpAddress")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @JsonPropertyDescription("Represents neighbor ipv4 address.")
    private String ipv4Address;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents neighbor distribute-lists for distributing BGP neighbor information as specified in an access list.")
    private List<NeighborDistributeList> neighborDistributeLists = new ArrayList<>();

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents neighbor distribute-lists for distributing BGP neighbor information as specified in an prefix list.")
    private List<IPV4PrefixListFilter> ipv4PrefixListFilter = new ArrayList<>();

    /**
     * Optional; validated only when set.
     */
    @Valid
    @JsonPropertyDescription("An instance of type NeighborHAMode that enables or disables Neighbor HA graceful restart mode.")
    private NeighborHAMode neighborHAMode;

    public String getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public List<NeighborDistributeList> getNeighborDistributeLists() {
        return neighborDistributeLists;
    }

    /**
     * Stores the given list reference as is, without copying.
     */
    public void setNeighborDistributeLists(List<NeighborDistributeList> neighborDistributeLists) {
        this.neighborDistributeLists = neighborDistributeLists;
    }

    public List<IPV4PrefixListFilter> getIpv4PrefixListFilter() {
        return ipv4PrefixListFilter;
    }

    public void setIpv4PrefixListFilter(List<IPV4PrefixListFilter> ipv4PrefixListFilter) {
        this.ipv4PrefixListFilter = ipv4PrefixListFilter;
    }

    public NeighborHAMode getNeighborHAMode() {
        return neighborHAMode;
    }

    public void setNeighborHAMode(NeighborHAMode neighborHAMode) {
        this.neighborHAMode = neighborHAMode;
    }
}

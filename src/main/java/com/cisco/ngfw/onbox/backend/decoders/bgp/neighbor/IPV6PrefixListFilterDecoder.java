/*
 * Writes one BGP IPv6 neighbor prefix-list filter by duplicating the neighbor prefix-list entry
 * and setting its prefix-list name and, as options, the filter direction.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV6PrefixListFilter;

import org.springframework.stereotype.Component;

@Component
public class IPV6PrefixListFilterDecoder extends BaseDecoder<IPV6PrefixListFilter> {

    @Override
    public void decode(IPV6PrefixListFilter filter, SmartCLIWriter writer) {
        // A null filter writes nothing, not even the duplicated entry.
        if (filter != null) {
            writer.duplicateLast("/bgpAddressFamilyIpv6NeighborPrefixList");
            writer.setValue("/bgpAddressFamilyIpv6NeighborPrefixList", "prefix-list", filter.getPrefixList());
            writer.setValue("/bgpAddressFamilyIpv6NeighborPrefixList", "options", filter.getFilterDirection());
        }
    }
}

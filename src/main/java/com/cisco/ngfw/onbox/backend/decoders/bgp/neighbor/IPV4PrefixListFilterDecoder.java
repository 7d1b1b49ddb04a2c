/*
 * Writes one BGP IPv4 neighbor prefix-list filter by duplicating the neighbor prefix-list entry
 * and setting its prefix-list name and, as options, the filter direction.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV4PrefixListFilter;

import org.springframework.stereotype.Component;

@Component
public class IPV4PrefixListFilterDecoder extends BaseDecoder<IPV4PrefixListFilter> {

    @Override
    public void decode(IPV4PrefixListFilter filter, SmartCLIWriter writer) {
        // A null filter writes nothing, not even the duplicated entry.
        if (filter != null) {
            writer.duplicateLast("/bgpAddressFamilyIpv4NeighborPrefixList");
            writer.setValue("/bgpAddressFamilyIpv4NeighborPrefixList", "prefix-list", filter.getPrefixList());
            writer.setValue("/bgpAddressFamilyIpv4NeighborPrefixList", "options", filter.getFilterDirection());
        }
    }
}

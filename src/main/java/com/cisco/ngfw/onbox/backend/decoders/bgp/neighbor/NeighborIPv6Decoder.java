/*
 * Writes one IPv6 BGP neighbor much as the IPv4 decoder does, with three differences in the code:
 * the address comes from the IPv6 field, no HA-mode decoder runs, and the filtering group has no
 * distribute list. The order is neighbor entry and activation, then super.decode, then filtering.
 * The filtering block runs only when the route-map, filter-list or IPv6 prefix-list collection is
 * non-empty or a maximum-prefix model is present.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborIPv6Decoder extends NeighborBaseDecoder<NeighborIPv6> {

    /**
     * Filtering decoders called only inside the filtering block; the prefix-list one is the IPv6
     * variant and takes no qualifier map.
     */
    private NeighborRouteMapDecoder neighborRouteMapDecoder;
    private IPV6PrefixListFilterDecoder ipv6PrefixListFilterDecoder;
    private NeighborFilterListDecoder neighborFilterListDecoder;
    private NeighborMaximumPrefixDecoder neighborMaximumPrefixDecoder;

    @Autowired
    public NeighborIPv6Decoder(NeighborGeneralDecoder neighborGeneralDecoder, NeighborAdvancedDecoder neighborAdvancedDecoder, NeighborLocalAsDecoder neighborLocalAsDecoder,
                               NeighborTimersDecoder neighborTimersDecoder, NeighborRoutesDecoder neighborRoutesDecoder, NeighborRouteMapDecoder neighborRouteMapDecoder,
                               IPV6PrefixListFilterDecoder ipv6PrefixListFilterDecoder, NeighborFilterListDecoder neighborFilterListDecoder, NeighborMaximumPrefixDecoder neighborMaximumPrefixDecoder) {
        // The same five shared decoders as the IPv4 decoder are passed up to NeighborBaseDecoder.
        super(neighborGeneralDecoder, neighborAdvancedDecoder, neighborLocalAsDecoder,
            neighborTimersDecoder, neighborRoutesDecoder);
        this.neighborRouteMapDecoder = neighborRouteMapDecoder;
        this.ipv6PrefixListFilterDecoder = ipv6PrefixListFilterDecoder;
        this.neighborFilterListDecoder = neighborFilterListDecoder;
        this.neighborMaximumPrefixDecoder = neighborMaximumPrefixDecoder;
    }

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborIPv6 neighborIPv6, SmartCLIWriter smartCLIWriter) {
        if (neighborIPv6 != null) {

            // duplicateLast on the neighbor path comes before the address and AS values; a null
            // neighbor writes nothing.
            smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"));
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "config-options", "properties");
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "neighbor-address", neighborIPv6.getIpv6Address());
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "as-number", neighborIPv6.getRemoteAs());
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborActivateQualifier"), "activate-options", "properties");
            smartCLIWriter.enable(qualifierContext.get("bgpAfBaseNeighborActivateQualifier"));

            // Run super decoders
            super.decode(qualifierContext, neighborIPv6, smartCLIWriter);

            // Example: no route maps, an empty filter list, an empty prefix list and no
            // maximum-prefix model make the test false, so no 'filtering' options entry is written
            // and none of the four decoders run.
            if (Utils.anyNonEmpty(new Collection[]{neighborIPv6.getNeighborRouteMap(), neighborIPv6.getNeighborFilterList(), neighborIPv6.getIpv6PrefixListFilter()}) ||
                neighborIPv6.getNeighborMaximumPrefix() != null) {
                smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"));
                // Mark 'filtering' whenever any filtering block is present
                smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings", "filtering");
                // Called in the order route map, prefix list, filter list, maximum prefix; once
                // the block is entered each one gets its model even when that model is empty or
                // null.
                neighborRouteMapDecoder.decode(qualifierContext, neighborIPv6.getNeighborRouteMap(), smartCLIWriter);
                ipv6PrefixListFilterDecoder.decode(neighborIPv6.getIpv6PrefixListFilter(), smartCLIWriter);
                neighborFilterListDecoder.decode(qualifierContext, neighborIPv6.getNeighborFilterList(), smartCLIWriter);
                neighborMaximumPrefixDecoder.decode(qualifierContext, neighborIPv6.getNeighborMaximumPrefix(), smartCLIWriter);
            }

        }
    }
}

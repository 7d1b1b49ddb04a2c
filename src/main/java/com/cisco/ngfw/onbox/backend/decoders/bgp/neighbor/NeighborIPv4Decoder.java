/*
 * Writes one IPv4 BGP neighbor and fans its sub-models out to the other neighbor decoders. It
 * first adds a neighbor entry with address and remote AS and enables activation, then runs
 * super.decode, then the HA-mode decoder, and last the filtering decoders. The filtering decoders
 * run only when a filtering collection is non-empty or a maximum-prefix model is present, under
 * one options entry marked 'filtering'. All decoders share the writer; the HA-mode,
 * distribute-list and prefix-list decoders take no qualifier map.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv4;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborIPv4Decoder extends NeighborBaseDecoder<NeighborIPv4> {

    /**
     * Filtering decoders, called only inside the filtering block of decode; the distribute-list
     * one appears here and not in the IPv6 decoder.
     */
    private NeighborDistributeListDecoder neighborDistributeListDecoder;
    private NeighborRouteMapDecoder neighborRouteMapDecoder;
    private IPV4PrefixListFilterDecoder ipv4PrefixListFilterDecoder;
    private NeighborFilterListDecoder neighborFilterListDecoder;
    private NeighborMaximumPrefixDecoder neighborMaximumPrefixDecoder;
    /**
     * Called for every non-null neighbor whatever its filtering contents; it writes nothing when
     * the HA-mode model is null.
     */
    private NeighborHAModeDecoder neighborHAModeDecoder;

    @Autowired
    public NeighborIPv4Decoder(NeighborGeneralDecoder neighborGeneralDecoder, NeighborAdvancedDecoder neighborAdvancedDecoder, NeighborLocalAsDecoder neighborLocalAsDecoder,
                               NeighborTimersDecoder neighborTimersDecoder, NeighborRoutesDecoder neighborRoutesDecoder, NeighborDistributeListDecoder neighborDistributeListDecoder,
                               NeighborRouteMapDecoder neighborRouteMapDecoder, IPV4PrefixListFilterDecoder ipv4PrefixListFilterDecoder,
                               NeighborFilterListDecoder neighborFilterListDecoder, NeighborMaximumPrefixDecoder neighborMaximumPrefixDecoder,
                               NeighborHAModeDecoder neighborHAModeDecoder) {
        // The five shared decoders are handed to NeighborBaseDecoder; the rest are kept in this
        // class's fields.
        super(neighborGeneralDecoder, neighborAdvancedDecoder, neighborLocalAsDecoder,
            neighborTimersDecoder, neighborRoutesDecoder);
        this.neighborDistributeListDecoder = neighborDistributeListDecoder;
        this.neighborRouteMapDecoder = neighborRouteMapDecoder;
        this.ipv4PrefixListFilterDecoder = ipv4PrefixListFilterDecoder;
        this.neighborFilterListDecoder = neighborFilterListDecoder;
        this.neighborMaximumPrefixDecoder = neighborMaximumPrefixDecoder;
        this.neighborHAModeDecoder = neighborHAModeDecoder;
    }

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborIPv4 neighborIPv4, SmartCLIWriter smartCLIWriter) {
        if (neighborIPv4 != null) {
            // duplicateLast on the neighbor path comes before the address and AS values; a null
            // neighbor writes nothing.
            smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"));
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "config-options", "properties");
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "neighbor-address", neighborIPv4.getIpv4Address());
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborQualifier"), "as-number", neighborIPv4.getRemoteAs());
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborActivateQualifier"), "activate-options", "properties");
            smartCLIWriter.enable(qualifierContext.get("bgpAfBaseNeighborActivateQualifier"));

            // Run super decoders
            super.decode(qualifierContext, neighborIPv4, smartCLIWriter);

            // Run HA mode decoder
            neighborHAModeDecoder.decode(neighborIPv4.getNeighborHAMode(), smartCLIWriter);

            // Example: with all four collections empty but a maximum-prefix model set, the test is
            // still true, so the 'filtering' entry is written and all five decoders are called.
            // With none of the four non-empty and no maximum-prefix model, no filtering entry is
            // written.
            if (Utils.anyNonEmpty(new Collection[]{neighborIPv4.getNeighborDistributeLists(), neighborIPv4.getNeighborRouteMap(), neighborIPv4.getNeighborFilterList(), neighborIPv4.getIpv4PrefixListFilter()}) ||
                neighborIPv4.getNeighborMaximumPrefix() != null) {
                // One options entry is added for the whole filtering group, before any filtering
                // decoder writes.
                smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"));
                // Mark 'filtering' whenever any filtering block is present
                smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings", "filtering");
                // Call order fixes the order of writes: distribute list, route map, prefix list,
                // filter list, maximum prefix.
                neighborDistributeListDecoder.decode(neighborIPv4.getNeighborDistributeLists(), smartCLIWriter);
                neighborRouteMapDecoder.decode(qualifierContext, neighborIPv4.getNeighborRouteMap(), smartCLIWriter);
                ipv4PrefixListFilterDecoder.decode(neighborIPv4.getIpv4PrefixListFilter(), smartCLIWriter);
                neighborFilterListDecoder.decode(qualifierContext, neighborIPv4.getNeighborFilterList(), smartCLIWriter);
                neighborMaximumPrefixDecoder.decode(qualifierContext, neighborIPv4.getNeighborMaximumPrefix(), smartCLIWriter);
            }

        }
    }
}

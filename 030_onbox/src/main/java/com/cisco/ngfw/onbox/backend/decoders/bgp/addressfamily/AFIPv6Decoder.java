/*
 * Writes an IPv6 BGP address-family model into a SmartCLIWriter, in the same pattern as the IPv4
 * decoder but using the IPV6 column of the qualifier table and an ip-protocol of "ipv6". After the
 * base decoder has handled distance, maximum paths, inject map and redistribution, it writes
 * aggregate addresses, then neighbors, then networks. It has no distribute-list, table-map or
 * next-hop-trigger settings, so every base hook does nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor.NeighborIPv6Decoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv6Decoder extends AFBaseDecoder<AFIPv6> {

    private AFAggregateAddressIPv6Decoder afAggregateAddressIPv6Decoder;
    private AFIPv6NetworkDecoder afiPv6NetworkDecoder;
    private NeighborIPv6Decoder neighborIPv6Decoder;

    @Autowired
    public AFIPv6Decoder(AFBGPDistanceDecoder afbgpDistanceDecoder,
                         AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder,
                         NeighborIPv6Decoder neighborIPv6Decoder,
                         AFIPv6NetworkDecoder afiPv6NetworkDecoder,
                         AFAggregateAddressIPv6Decoder afAggregateAddressIPv6Decoder,
                         BGPRedistributionProtocolIPv6Decoder redistributeProtocolDecoder) {
        super(afbgpDistanceDecoder, afMaximumPathsDecoder, afInjectMapDecoder, redistributeProtocolDecoder);
        this.afiPv6NetworkDecoder = afiPv6NetworkDecoder;
        this.afAggregateAddressIPv6Decoder = afAggregateAddressIPv6Decoder;
        this.neighborIPv6Decoder = neighborIPv6Decoder;
    }

    @Override
    public void decode(final AFIPv6 entity, final SmartCLIWriter writer) {
        // The table is built before the null check, so a null entity still creates it but writes
        // nothing.
        final Map<String, String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV6");
        if (null != entity) {
            writer.duplicateLast("/pseudoAddressFamily");
            writer.setValue("/pseudoAddressFamily", "ip-protocol", "IPV6".toLowerCase());
            super.decode(qualifierContext, entity, writer);
            // The order differs from the IPv4 decoder: here networks are written last, after the
            // neighbors.
            afAggregateAddressIPv6Decoder.decode(qualifierContext, entity.getAggregateAddressesIPv6(), writer);
            neighborIPv6Decoder.decode(qualifierContext, entity.getNeighbors(), writer);
            afiPv6NetworkDecoder.decode(entity.getNetworks(), writer);
        }
    }

    @Override
    protected boolean otherAdvancedSettingsEnabled(AFIPv6 afiPv6) {
        // Always false, because IPv6 has no extra advanced settings; the two hooks below write
        // nothing.
        return false;
    }

    @Override
    protected void otherGeneralSettings(SmartCLIWriter writer, AFIPv6 entity) {
        //no-op
    }

    @Override
    protected void otherAdvancedSettings(SmartCLIWriter writer, AFIPv6 entity) {
        //no-op
    }


}

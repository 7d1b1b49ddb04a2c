/*
 * Writes distribute lists split by direction. The list form groups entries into incoming and
 * outgoing filters and decodes each group. The single-entry form marks the direction on a pseudo
 * entry and hands the entry to the matching incoming or outgoing filter decoder.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPDistributeListDecoder extends BaseDecoder<DistributeList> {

    private BGPIncomingRouteFilterDecoder bgpIncomingRouteFilterDecoder;
    private BGPOutgoingRouteFilterDecoder bgpOutgoingRouteFilterDecoder;

    @Autowired
    public BGPDistributeListDecoder(BGPIncomingRouteFilterDecoder bgpIncomingRouteFilterDecoder,
                                    BGPOutgoingRouteFilterDecoder bgpOutgoingRouteFilterDecoder) {
        this.bgpIncomingRouteFilterDecoder = bgpIncomingRouteFilterDecoder;
        this.bgpOutgoingRouteFilterDecoder = bgpOutgoingRouteFilterDecoder;
    }

    @Override
    public void decode(DistributeList distributeList, SmartCLIWriter writer) {
        // For an IncomingRouteFilter the chain sets direction "in" and calls the incoming decoder;
        // for an OutgoingRouteFilter it sets "out" and calls the outgoing decoder.
        typedDecode(distributeList, writer)
                .when(IncomingRouteFilter.class, () -> writer.setValue("/pseudoBgpAddressFamilyIpv4DistributeList", "direction", "in"), bgpIncomingRouteFilterDecoder::decode)
                .when(OutgoingRouteFilter.class, () -> writer.setValue("/pseudoBgpAddressFamilyIpv4DistributeList", "direction", "out"), bgpOutgoingRouteFilterDecoder::decode);
    }

    @Override
    public void decode(List<DistributeList> entitySet, SmartCLIWriter writer) {
        // Incoming filters always come before outgoing ones, whatever the input order. Example:
        // [out A, in B, out C] is decoded as [B], then [A, C].
        for (Class<? extends DistributeList> filterType : Arrays.asList(IncomingRouteFilter.class, OutgoingRouteFilter.class)) {
            // duplicateLast runs once per direction even when that direction's group is empty, and
            // a null list counts as empty.
            writer.duplicateLast("/pseudoBgpAddressFamilyIpv4DistributeList");
            List<DistributeList> typeFilters = Optional.ofNullable(entitySet)
                    .orElse(Collections.emptyList())
                    .stream()
                    .filter(filterType::isInstance)
                    .collect(Collectors.toList());
            super.decode(typeFilters, writer);
        }
    }

}

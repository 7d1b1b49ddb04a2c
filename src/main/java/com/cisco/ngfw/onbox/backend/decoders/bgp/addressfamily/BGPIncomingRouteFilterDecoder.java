/*
 * Writes an incoming route filter's access list to the acl attribute of the IPv4
 * distribute-list-in qualifier.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class BGPIncomingRouteFilterDecoder extends BaseDecoder<IncomingRouteFilter> {
    @Override
    public void decode(IncomingRouteFilter incomingRouteFilter, SmartCLIWriter writer) {
        // Unlike the outgoing decoder, no duplicateLast call comes before this write.
        writer.setValue("/bgpAddressFamilyIpv4DistributeListIn", "acl", incomingRouteFilter.getAccessList());
    }
}

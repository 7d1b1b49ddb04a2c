/*
 * Writes a BGP neighbor's TTL security hop count as the "hop-count" value under the TTL security
 * qualifier from the context map. Unlike the routes and timers decoders, it calls no duplicateLast
 * first. A null model writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTTLSecurityHop;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborTTLSecurityHopDecoder extends BGPBaseDecoder<NeighborTTLSecurityHop> {

    @Override
    public void decode(
            Map<String, String> qualifierContext,
            NeighborTTLSecurityHop neighborTTLSecurityHop,
            final SmartCLIWriter writer
    ) {
        if (neighborTTLSecurityHop != null) {
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborTtlSecurityQualifier"), "hop-count", neighborTTLSecurityHop.getNeighborTtlSecurityHops());
        }
    }
}

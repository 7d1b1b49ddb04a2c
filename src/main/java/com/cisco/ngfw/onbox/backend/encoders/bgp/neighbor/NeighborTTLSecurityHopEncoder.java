/*
 * Turns a neighbor ttl-security line into a NeighborTTLSecurityHop holding its hop count, looked
 * up under the bgpAfBaseNeighborTtlSecurityQualifier key.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTTLSecurityHop;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Encoder for BGP neighbor ttl-security hops CLIs
 *
 */
@Component
public class NeighborTTLSecurityHopEncoder extends BGPBaseEncoder<NeighborTTLSecurityHop> {

    @Override
    public NeighborTTLSecurityHop encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // With no matching line the method returns null rather than an empty object, so callers
        // treat null as not configured.
        if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborTtlSecurityQualifier"))) {
            NeighborTTLSecurityHop neighborTTLSecurityHop = new NeighborTTLSecurityHop();

            if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborTtlSecurityQualifier"))) {
                // The hop count comes from the line's hop-count field, and a null from the reader
                // is stored as is.
                neighborTTLSecurityHop.setNeighborTtlSecurityHops(
                    reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborTtlSecurityQualifier"),
                    "hop-count"));
            }

            return neighborTTLSecurityHop;
        }

        return null;
    }
}

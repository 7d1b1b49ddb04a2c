/*
 * Writes the transport path MTU discovery option for a BGP neighbor. Any non-null model enables
 * the qualifier. The options value becomes "disable" only when the model's disable flag passes
 * isTrue.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTransportPathMTUDiscovery;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborTransportPathMTUDiscoveryDecoder extends BGPBaseDecoder<NeighborTransportPathMTUDiscovery> {

    @Override
    public void decode(
            Map<String, String> qualifierContext,
            NeighborTransportPathMTUDiscovery transportPathMTUDiscovery,
            final SmartCLIWriter writer
    ) {
        if (transportPathMTUDiscovery != null) {
            writer.enable(qualifierContext.get("bgpAfBaseNeighborTransportPathDiscoveryQualifier"));
            // With the flag false or unset, null is passed as the value. For example, disable=true
            // gives "disable" and disable=false gives null.
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborTransportPathDiscoveryQualifier"),
                    "options", isTrue(transportPathMTUDiscovery.getDisable()) ? "disable" : null);
        }

    }
}

/*
 * Maps a neighbor transport path-mtu-discovery line to a NeighborTransportPathMTUDiscovery, or to
 * null when that line is absent.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTransportPathMTUDiscovery;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Encoder for BGP neighbor transport path-mtu-discovery CLIs
 *
 */
@Component
public class NeighborTransportPathMTUDiscoveryEncoder extends BGPBaseEncoder<NeighborTransportPathMTUDiscovery> {

    @Override
    public NeighborTransportPathMTUDiscovery encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborTransportPathDiscoveryQualifier"))) {
            NeighborTransportPathMTUDiscovery neighborTransportPathMTUDiscovery = new NeighborTransportPathMTUDiscovery();

            // Disable is true only when the options field is exactly "disable". Any other text,
            // including null, gives false, because the literal is the receiver of equals.
            neighborTransportPathMTUDiscovery.setDisable("disable".equals(
                reader.getValue(qualifierContext.get("bgpAfBaseNeighborTransportPathDiscoveryQualifier"),
                "options")));

            return neighborTransportPathMTUDiscovery;
        }

        return null;
    }
}

/*
 * Writes a neighbor's conditional advertisement settings onto one duplicated advertise-map entry,
 * with its qualifier name taken from the context map.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvertiseMap;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborAdvertiseMapDecoder extends BGPBaseDecoder<NeighborAdvertiseMap> {
    @Override
    public void decode(Map<String, String> context, NeighborAdvertiseMap neighborAdvertiseMap, SmartCLIWriter writer) {
        // A null model writes nothing.
        if (neighborAdvertiseMap != null) {
            writer.duplicateLast(context.get("bgpAfBaseNeighborAdvertiseMapQualifier"));
            writer.setValue(context.get("bgpAfBaseNeighborAdvertiseMapQualifier"), "advertise-route-map", neighborAdvertiseMap.getRouteMap());
            // getExistMap true gives "exist-map" and false gives "non-exist-map"; in both cases
            // the condition route map is written from getExistRouteMap.
            writer.setValue(context.get("bgpAfBaseNeighborAdvertiseMapQualifier"), "options",
                    neighborAdvertiseMap.getExistMap() ? "exist-map" : "non-exist-map");
            writer.setValue(context.get("bgpAfBaseNeighborAdvertiseMapQualifier"), "condition-route-map", neighborAdvertiseMap.getExistRouteMap());
        }
    }
}

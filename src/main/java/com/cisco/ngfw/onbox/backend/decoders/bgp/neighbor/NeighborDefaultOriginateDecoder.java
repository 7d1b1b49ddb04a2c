/*
 * Writes a neighbor's default-originate setting in one of two forms, chosen by whether a route map
 * is given.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborDefaultOriginate;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborDefaultOriginateDecoder extends BGPBaseDecoder<NeighborDefaultOriginate> {

    @Override
    public void decode(Map<String, String> context, NeighborDefaultOriginate defaultOriginate, SmartCLIWriter writer) {
        // A null model writes nothing.
        if (defaultOriginate != null) {
            // With a route map, options is "route-map" and the map name goes on its own qualifier;
            // without one, options is "none" and the plain default-originate qualifier is enabled.
            if (defaultOriginate.getRouteMap() != null) {
                writer.setValue(context.get("pseudoBgpAfBaseNeighborDefaultOrginateQualifier"), "options", "route-map");
                writer.setValue(context.get("bgpAfBaseNeighborDefaultOrginateRouteMapQualifier"), "route-map", defaultOriginate.getRouteMap());
            } else {
                writer.setValue(context.get("pseudoBgpAfBaseNeighborDefaultOrginateQualifier"), "options", "none");
                writer.enable(context.get("bgpAfBaseNeighborDefaultOrginateQualifier"));
            }
        }
    }

}

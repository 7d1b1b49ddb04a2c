/*
 * Writes a BGP neighbor's route-map settings to the CLI writer under a qualifier path looked up in
 * the context map. A null model writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRouteMap;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborRouteMapDecoder extends BGPBaseDecoder<NeighborRouteMap> {

    @Override
    public void decode(
            Map<String, String> qualifierContext,
            NeighborRouteMap neighborFilterList,
            final SmartCLIWriter writer
    ) {
        if (neighborFilterList != null) {
            // The same context key supplies the path for all three calls, so duplicateLast runs on
            // that path before the route map and the filter update action are set on it.
            writer.duplicateLast(qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"));
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"), "route-map", neighborFilterList.getRouteMap());
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"), "options", neighborFilterList.getFilterUpdateAction());
        }
    }
}

/*
 * Collects every route map applied to a BGP neighbor. encodeAll loops while the route-map path
 * still has an entry, and encode turns one entry into a direction plus a route-map reference. The
 * loop ends only if the reads inside encode move the reader past each entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRouteMap;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborRouteMapEncoder extends BGPBaseEncoder<NeighborRouteMap> {

    @Override
    public List<NeighborRouteMap> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        List<NeighborRouteMap> neighborRouteMaps = new ArrayList<>();
        // With no route-map entries, the result is an empty list, never null.
        while (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"))) {
            neighborRouteMaps.add(encode(qualifierContext, reader));
        }
        return neighborRouteMaps;
    }

    @Override
    public NeighborRouteMap encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        final NeighborRouteMap neighborRouteMap = new NeighborRouteMap();
        // The direction is read with getEnumValue before the route map is taken with
        // peekEntityValue, the reverse of the filter-list encoder's order; both fields come from
        // the same entry.
        neighborRouteMap.setFilterUpdateAction(reader.getEnumValue(FilterDirection.class,
                qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"), "options"));
        neighborRouteMap.setRouteMap(reader.peekEntityValue(RouteMap.class,
                qualifierContext.get("bgpAfBaseNeighborRouteMapQualifier"), "route-map"));
        return neighborRouteMap;
    }
}

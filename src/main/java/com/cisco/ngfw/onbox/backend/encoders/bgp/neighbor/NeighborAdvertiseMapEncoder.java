/*
 * Reads BGP neighbor advertise-map entries from a SmartCLIReader into NeighborAdvertiseMap models,
 * using the "bgpAfBaseNeighborAdvertiseMapQualifier" entry of qualifierContext for every read.
 * encodeAll repeats encode while that qualifier is next, so each matching node yields one list
 * element.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvertiseMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborAdvertiseMapEncoder extends BGPBaseEncoder<NeighborAdvertiseMap> {

    @Override
    public NeighborAdvertiseMap encode(Map<String, String> qualifierContext, SmartCLIReader reader) {

        NeighborAdvertiseMap neighborAdvertiseMap = new NeighborAdvertiseMap();
        neighborAdvertiseMap.setRouteMap(reader.getEntityValue(RouteMap.class,qualifierContext.get("bgpAfBaseNeighborAdvertiseMapQualifier"),"advertise-route-map"));
        // "exist-map".equals is null-safe: a missing options value gives false, and so does any
        // text other than "exist-map".
        neighborAdvertiseMap.setExistMap("exist-map".equals(reader.peekValue(qualifierContext.get("bgpAfBaseNeighborAdvertiseMapQualifier"),"options")));
        // The condition route map is read whatever the options value, so it is looked up even when
        // existMap is false.
        neighborAdvertiseMap.setExistRouteMap(reader.peekEntityValue(RouteMap.class,qualifierContext.get("bgpAfBaseNeighborAdvertiseMapQualifier"),"condition-route-map"));

        return neighborAdvertiseMap;
    }

    @Override
    public List<NeighborAdvertiseMap> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        List<NeighborAdvertiseMap> neighborAdvertiseMaps = new ArrayList<>();
        // The loop ends only if encode advances the reader. An empty list is returned when no
        // advertise-map node is next.
        while(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborAdvertiseMapQualifier"))){
            neighborAdvertiseMaps.add(encode(qualifierContext,reader));
        }
        return neighborAdvertiseMaps;
    }

}

/*
 * Decides whether a BGP neighbor has a default-originate setting and, if so, whether it names a
 * route map. encode returns null when the pseudo default-originate qualifier is not next, so
 * callers get null rather than an empty object.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborDefaultOriginate;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborDefaultOriginateEncoder extends BGPBaseEncoder<NeighborDefaultOriginate> {

    @Override
    public NeighborDefaultOriginate encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // If contained within the following context then include
        if(reader.hasNext(qualifierContext.get("pseudoBgpAfBaseNeighborDefaultOrginateQualifier"))){
            // Read the contained node
            reader.read(qualifierContext.get("pseudoBgpAfBaseNeighborDefaultOrginateQualifier"));

            NeighborDefaultOriginate neighborDefaultOriginate = new NeighborDefaultOriginate();
            // When the plain default-originate qualifier is next, the object is returned with no
            // route map set, and that node is not read here.
            if(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborDefaultOrginateQualifier"))){
                return neighborDefaultOriginate;
            }

            // Otherwise the route map is read from the "route-map" field of the route-map
            // qualifier.
            neighborDefaultOriginate.setRouteMap(reader.getEntityValue(RouteMap.class,qualifierContext.get("bgpAfBaseNeighborDefaultOrginateRouteMapQualifier"),"route-map"));
            return neighborDefaultOriginate;
        }
        return null;
    }

}

/*
 * Builds a RouteMap from a SmartCLIReader. It reads the map name first, then passes the same
 * reader to RouteMapEntryEncoder.encodeAll, which reads the map's entries from it.
 */
package com.cisco.ngfw.onbox.backend.encoders.routemap;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RouteMapEncoder extends BaseEncoder<RouteMap> {
    private RouteMapEntryEncoder routeMapEntryEncoder;

    @Autowired
    public RouteMapEncoder(RouteMapEntryEncoder routeMapEntryEncoder) {
        this.routeMapEntryEncoder = routeMapEntryEncoder;
    }

    @Override
    public RouteMap encode(SmartCLIReader fmcpRouting) {
        RouteMap rm = new RouteMap();
        rm.setName(fmcpRouting.getValue("/routemap", "route-map-name"));
        // The entry list is replaced, not merged, with whatever encodeAll returns.
        rm.setEntries(routeMapEntryEncoder.encodeAll(fmcpRouting));
        return rm;
    }
}

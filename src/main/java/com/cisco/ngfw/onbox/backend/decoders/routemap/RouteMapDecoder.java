/*
 * Writes one route map through a SmartCLIWriter. The map's name goes to the route-map-name value
 * at /routemap, then the injected entry decoder writes all of the map's entries after it.
 */
package com.cisco.ngfw.onbox.backend.decoders.routemap;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RouteMapDecoder extends BaseDecoder<RouteMap> {

    private RouteMapEntryDecoder routeMapEntryDecoder;

    @Autowired
    public RouteMapDecoder(final RouteMapEntryDecoder routeMapEntryDecoder) {
        this.routeMapEntryDecoder = routeMapEntryDecoder;
    }

    @Override
    public void decode(final RouteMap entity, final SmartCLIWriter writer) {
        writer.setValue("/routemap", "route-map-name", entity.getName());
        // Runs after the name is set; the list overload handles a null list and the separation
        // between entries.
        this.routeMapEntryDecoder.decode(entity.getEntries(), writer);
    }
}

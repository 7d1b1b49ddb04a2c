package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * This class is used to provide default route to the neighbors.
 *
 */
public class NeighborDefaultOriginate extends NestedEntity {

    /**
     * Optional; null leaves the default route offered without a route map condition.
     */
    @JsonPropertyDescription("An instance of type RouteMap that represents name of the route-map that allows route 0.0.0.0 to be injected conditionally.")
    private RouteMap routeMap;

    /**
     * This method returns the route-map configured.
     *
     * @return RouteMap
     */
    public RouteMap getRouteMap() {
        return routeMap;
    }

    /**
     * This method is used to set the route-map name.
     *
     * @param routeMap
     */
    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }
}

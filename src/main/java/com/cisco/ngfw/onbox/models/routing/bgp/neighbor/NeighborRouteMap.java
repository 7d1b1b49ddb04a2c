/*
 * Binds a route map to a BGP neighbor in one traffic direction, reusing the OSPF FilterDirection
 * enum for that direction.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class NeighborRouteMap extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type RouteMap.")
    private RouteMap routeMap;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Applies a route map to either incoming or outgoing routes. IN applies a route map to incoming routes. OUT applies a route map to outgoing routes.")
    private FilterDirection filterUpdateAction;

    public RouteMap getRouteMap() {
        return routeMap;
    }

    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }

    public FilterDirection getFilterUpdateAction() {
        return filterUpdateAction;
    }

    public void setFilterUpdateAction(FilterDirection filterUpdateAction) {
        this.filterUpdateAction = filterUpdateAction;
    }
}

/*
 * Base type for a redistributed protocol, carrying an optional metric and route map that the
 * connected, static, RIP, OSPF and IS-IS entries inherit.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRouteMetric;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;

@ApiViewerModel
public abstract class EigrpRedistributeProtocol extends NestedEntity  {

    @Valid
    @JsonPropertyDescription("An eigrp route metric object  that represents the redistributed route metrics.")
    private EigrpRouteMetric routeMetric;

    @JsonPropertyDescription("A route map object that specifies the routing process that generates the default route if the route map is satisfied.")
    private RouteMap routeMap;

    public EigrpRouteMetric getRouteMetric() {
        return routeMetric;
    }

    public void setRouteMetric(EigrpRouteMetric routeMetric) {
        this.routeMetric = routeMetric;
    }

    public RouteMap getRouteMap() {
        return routeMap;
    }

    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }
}

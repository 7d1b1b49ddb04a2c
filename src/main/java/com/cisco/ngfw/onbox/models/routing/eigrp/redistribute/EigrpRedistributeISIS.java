/*
 * Redistribution entry for IS-IS routes that adds the route level to the inherited metric and
 * route map.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class EigrpRedistributeISIS extends EigrpRedistributeProtocol {

    public static final String PROTOCOL = "isis";

    @NotNull
    @JsonPropertyDescription("The routing level for the IS-IS routing process." +
            " LEVEL_1 indicates intra-area routing, LEVEL_2 indicates inter-area routing, and LEVEL_1_2 indicates both levels. Default is LEVEL_2.")
    private RouteLevel routeLevel = RouteLevel.LEVEL_2;

    public RouteLevel getRouteLevel() {
        return routeLevel;
    }

    public void setRouteLevel(RouteLevel routeLevel) {
        this.routeLevel = routeLevel;
    }
}

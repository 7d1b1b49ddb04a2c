package com.cisco.ngfw.onbox.models.routing.redistribute;

import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * The {@link RedistributeISIS} class, which extends {@link RedistributeProtocol} contains
 * the isis route redistribution into OSPF.
 * See the Cisco IOS device configuration guide for more information.
 *
 */
public class RedistributeISIS extends RedistributeProtocol {

    /**
     * This value equals the one in RedistributeISISIPv6, so the string alone does not tell the
     * IPv4 and IPv6 forms apart.
     */
    public static final String PROTOCOL = "isis";

    /**
     * Defaults to LEVEL_2, meaning inter-area routing. An explicit null fails validation.
     */
    @NotNull
    @JsonPropertyDescription("The routing level for the IS-IS routing process. LEVEL_1 indicates intra-area routing, " +
            "LEVEL_2 indicates inter-area routing, and LEVEL_1_2 indicates both levels. Default is LEVEL_2")
    private RouteLevel routeLevel = RouteLevel.LEVEL_2;

    /**
     * This is a getter method for {@link #routeLevel}, which is the RouteLevel routeLevel,
     * which contains the routing level for the IS-IS routing process.
     * @return routeLevel.
     */
    public RouteLevel getRouteLevel() {
        return routeLevel;
    }

    /**
     * This is a setter method for {@link #routeLevel}, which is the RouteLevel routeLevel,
     * which contains the routing level for the IS-IS routing process.
     * @param routeLevel RouteLevel to be set for routeLevel.
     */
    public void setRouteLevel(RouteLevel routeLevel) {
        this.routeLevel = routeLevel;
    }
}

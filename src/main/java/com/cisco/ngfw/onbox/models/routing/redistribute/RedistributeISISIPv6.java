package com.cisco.ngfw.onbox.models.routing.redistribute;

import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * The {@link RedistributeISISIPv6} class, which extends {@link RedistributeProtocol} contains
 * the isis ipv6 route redistribution into OSPF.
 *
 */
public class RedistributeISISIPv6 extends RedistributeProtocol {

    /**
     * This value is the same "isis" string as in RedistributeISIS.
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
     * Defaults to false, so connected interfaces are redistributed only when a client sets this to
     * true. An explicit null fails validation with the nullValue message key.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, includes all ISIS enabled IPv6 connected interfaces to be redistributed into this process")
    private Boolean includeConnected = Boolean.FALSE;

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

    /**
     * This is a getter method for {@link #includeConnected}, which if true, includes all ISIS enabled IPv6
     * connected interfaces to be redistributed into this process
     * @return Boolean, includeConnected.
     */
    public Boolean getIncludeConnected() {
        return includeConnected;
    }

    /**
     * This is a setter method for {@link #includeConnected}, which if true, includes all ISIS enabled IPv6
     * connected interfaces to be redistributed into this process
     * @param includeConnected Boolean to be set for includeConnected.
     */
    public void setIncludeConnected(Boolean includeConnected) {
        this.includeConnected = includeConnected;
    }
}

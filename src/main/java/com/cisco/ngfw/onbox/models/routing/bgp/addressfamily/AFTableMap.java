package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * This class models table-map properties
 *
 */
public class AFTableMap extends NestedEntity {

    /**
     * NotNull makes a table map without a route map fail validation rather than reach later
     * processing.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type RouteMap")
    private RouteMap routeMap;

    /**
     * Defaults to false so a new instance passes the NotNull check; a caller that sets it to null
     * explicitly fails it.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables the route map name. Default value is false.")
    private Boolean filter = Boolean.FALSE;


    /**
     * Gets routeMap-name instance of type {@link RouteMap} configured on FTD.
     *
     * @return RouteMap routeMap
     */
    public RouteMap getRouteMap() {
        return routeMap;
    }

    /**
     * Sets routeMap-name instance of type {@link RouteMap} configured on FTD.
     *
     * @param routeMap
     */
    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }

    /**
     * Gets whether the route map name is enabled. Default value is false.
     *
     * @return Boolean filter
     */
    public Boolean getFilter() {
        return filter;
    }

    /**
     * Sets whether the route map name is enabled.
     *
     * @param filter
     */
    public void setFilter(Boolean filter) {
        this.filter = filter;
    }

}

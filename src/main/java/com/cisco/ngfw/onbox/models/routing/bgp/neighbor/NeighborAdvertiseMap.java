package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * This class defines the optional advertise-map name and the exist map or non-exist map with the name.
 */
public class NeighborAdvertiseMap extends NestedEntity {

    /**
     * Both route maps are required, so an advertise map with only one of them fails validation.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type {RouteMap that represents the route map that will be advertised if the conditions of the exist map or non-exist map are met.")
    private RouteMap routeMap;

    /**
     * True picks the exist map and false the non-exist map; the default of false lets a new
     * instance pass NotNull.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Value True selects exist map and value false specifies non-exist map.. Default value is false.")
    private Boolean existMap = Boolean.FALSE;

    /**
     * Used as the exist or non-exist map according to existMap; it is required either way.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type RouteMap that represents exist or non exist map. The name is compared with the routes in the BGP table to determine whether the advertise-map route is advertised or not.")
    private RouteMap existRouteMap;

    /**
     * Gets route-map instance of type {@link RouteMap} configured on FTD.
     *
     * @return RouteMap routeMapName
     */
    public RouteMap getRouteMap() {
        return routeMap;
    }

    /**
     * Sets routeMap-name instance of type {@link RouteMap} configured on FTD.
     *
     * @param routeMapName
     */
    public void setRouteMap(RouteMap routeMapName) {
        this.routeMap = routeMapName;
    }

    /**
     * Gets the true for exist map or false for non-exist map value.
     *
     * @return Boolean existMap
     */
    public Boolean getExistMap() {
        return existMap;
    }

    /**
     * Sets the true for exist map or false for non-exist map.
     * <p>
     * if "true" if the routes match the exist-map, the routes are advertised to the neighbors specified in the advertise-map statement. Default is "false".
     *
     * @param existMap
     */
    public void setExistMap(Boolean existMap) {
        this.existMap = existMap;
    }

    /**
     * Gets the exist routeMap-name instance of type {@link RouteMap} configured on FTD.
     *
     * @return RouteMap existRouteMap
     */
    public RouteMap getExistRouteMap() {
        return existRouteMap;
    }

    /**
     * Sets the exist routeMap-name instance of type {@link RouteMap} configured on FTD.
     *
     * @param existRouteMap
     */
    public void setExistRouteMap(RouteMap existRouteMap) {
        this.existRouteMap = existRouteMap;
    }

}

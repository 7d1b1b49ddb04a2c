package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * This class is used to model network properties.
 *
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class AFNetworkBase extends NestedEntity {

    /**
     * No NotNull here, unlike the table map, so a null route map is valid and per the description
     * means every network is advertised.
     */
    @JsonPropertyDescription("An instance of type RouteMap that represents the identifier of a configured route map. The route map should be examined to filter the networks to be advertised. If not specified, all networks are advertised.")
    private RouteMap routeMap;

    /**
     * Gets the route map-name
     *
     * @return RouteMap
     */
    public RouteMap getRouteMap() {
        return routeMap;
    }

    /**
     * Sets the route map-name
     *
     * @param routeMap
     */
    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }

}

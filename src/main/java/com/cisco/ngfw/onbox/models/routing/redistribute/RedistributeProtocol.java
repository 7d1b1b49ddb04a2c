package com.cisco.ngfw.onbox.models.routing.redistribute;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.ospf.RouteMetric;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;

import org.hibernate.validator.constraints.Range;

/**
 * The {@link RedistributeProtocol} class, which extends {@link NestedEntity} contains common settings
 * for all protocols used for redistribution into OSPF.
 * See the Cisco IOS device configuration guide for more information.
 *
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class RedistributeProtocol extends NestedEntity {

    /**
     * The upper bound 4294967295 is the largest unsigned 32-bit value, so a Long holds it. The
     * field has no lower bound, and null passes because Range ignores null.
     */
    @Range(max = 4294967295L)
    @JsonPropertyDescription("A number to tag the routes redistributed into OSPF. Ranges from 0 to 4294967295")
    private Long tagNumber;

    /**
     * The field has no initializer and no NotNull, so it stays null unless set, even though the
     * description calls false the default.
     */
    @JsonPropertyDescription("If true, considers subnets for redistribution into OSPF. Default is false.")
    private Boolean subnets;

    /**
     * Valid cascades validation into the metric when one is present, and null is allowed.
     */
    @Valid
    @JsonPropertyDescription("Represents the configuration of the metrics to use while redistributing routes")
    private RouteMetric routeMetric;

    /**
     * This field has no Valid annotation, so validation does not cascade into the route map, and
     * null is allowed.
     */
    @JsonPropertyDescription("A route map object that specifies the routing process that generates the default route if the route map is satisfied")
    private RouteMap routeMap;

    /**
     * This is a getter method for {@link #tagNumber}, which is a number to tag the routes redistributed into OSPF.
     * @return Long, tagNumber.
     */
    public Long getTagNumber() {
        return tagNumber;
    }

    /**
     * This is a setter method for {@link #tagNumber}, which is a number to tag the routes redistributed into OSPF.
     * @param tagNumber, Long to be set for tagNumber.
     */
    public void setTagNumber(Long tagNumber) {
        this.tagNumber = tagNumber;
    }

    /**
     * This is a getter method for {@link #subnets}, which if true, considers subnets for
     * redistribution into OSPF
     * @return Boolean subnets.
     */
    public Boolean getSubnets() {
        return subnets;
    }

    /**
     * This is a setter method for {@link #subnets}, which if true, considers subnets for
     * redistribution into OSPF
     * @param subnets Boolean to be set for subnets.
     */
    public void setSubnets(Boolean subnets) {
        this.subnets = subnets;
    }


    /**
     * This is a getter method for {@link #routeMetric}, which is the RouteMetric
     * routeMetric, which contains the configuration of the metrics to use while redistributing routes
     * into OSPF.
     * @return RouteMetric, routeMetric.
     */
    public RouteMetric getRouteMetric() {
        return routeMetric;
    }

    /**
     * This is a setter method for {@link #routeMetric}, which is the RouteMetric
     * routeMetric, which contains the configuration of the metrics to use while redistributing routes
     * into OSPF.
     * @param routeMetric, RouteMetric to be set for routeMetric.
     */
    public void setRouteMetric(RouteMetric routeMetric) {
        this.routeMetric = routeMetric;
    }


    /**
     * This is a getter method for {@link #routeMap}, which is the RouteMap
     * routeMap, which contains the route map object that specifies the routing
     * process that generates the default route if the route map is satisfied.
     * @return RouteMap, routeMap.
     */
    public RouteMap getRouteMap() {
        return routeMap;
    }

    /**
     * This is a setter method for {@link #routeMap}, which is the RouteMap
     * routeMap, which contains the route map object that specifies the routing
     * process that generates the default route if the route map is satisfied.
     * @param routeMap, RouteMap to be set for routeMap.
     */
    public void setRouteMap(RouteMap routeMap) {
        this.routeMap = routeMap;
    }
}

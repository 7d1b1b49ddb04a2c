/*
 * Groups the settings for originating a default route: an optional always flag, a required route
 * metric and an optional route map.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class DefaultInformationOriginate extends NestedEntity {
	/**
	 * Null leaves the flag unset, which is distinct from false.
	 */
	@JsonPropertyDescription("If true, always advertises default route, whether or not default route exists")
	private Boolean always;
	
	@Valid 
	@NotNull
	@JsonPropertyDescription("Represents the route metric configuration for this process")
	private RouteMetric routeMetric = new RouteMetric();
	
	@JsonPropertyDescription("The RouteMap object to use. Specifies the routing process that generates the default"
			+ " route if the route map is satisfied")
	private RouteMap routeMap;

	public Boolean getAlways() {
		return always;
	}

	public void setAlways(Boolean always) {
		this.always = always;
	}

	public RouteMetric getRouteMetric() {
		return routeMetric;
	}

	public void setRouteMetric(RouteMetric routeMetric) {
		this.routeMetric = routeMetric;
	}

	public RouteMap getRouteMap() {
		return routeMap;
	}

	public void setRouteMap(RouteMap routeMap) {
		this.routeMap = routeMap;
	}
}

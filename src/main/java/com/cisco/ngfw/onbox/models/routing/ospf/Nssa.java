/*
 * AreaType variant for a not-so-stubby area, with two optional flags and an optional default-route
 * metric. No field has a default or @NotNull, so each one stays null until it is set.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;

public class Nssa extends AreaType {
  @JsonPropertyDescription("If true, no redistribution into this area")
  private Boolean noRedistribution;

  @JsonPropertyDescription("If true, no summary LSA is sent into this area")
  private Boolean noSummary;

  @JsonPropertyDescription("Represents the configuration of type 7 default route that can be used to reach external destinations")
  @Valid
  private RouteMetric routeMetric;

  public Boolean getNoRedistribution() {
    return noRedistribution;
  }

  public void setNoRedistribution(Boolean noRedistribution) {
    this.noRedistribution = noRedistribution;
  }

  public Boolean getNoSummary() {
    return noSummary;
  }

  public void setNoSummary(Boolean noSummary) {
    this.noSummary = noSummary;
  }

  public RouteMetric getRouteMetric() {
    return routeMetric;
  }

  public void setRouteMetric(RouteMetric routeMetric) {
    this.routeMetric = routeMetric;
  }
}

/*
 * Nested default-route metric with a numeric value and an external metric type. Both are non-null
 * and preset to 1 and TYPE_2, so an object with nothing set still validates.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class RouteMetric extends NestedEntity {
  @NotNull
  @JsonPropertyDescription("Default metric, specifies the metric used for generating the default route. Ranges from 1 to 16777214, default is 1.")
  private Long metricValue = 1L;

  @NotNull
  @JsonPropertyDescription("Specifies the external link type that is associated with the default route that is " +
          "advertised into the OSPF domain, default is TYPE_2")
  private MetricType metricType = MetricType.TYPE_2;

  public Long getMetricValue() {
    return metricValue;
  }

  public void setMetricValue(Long metricValue) {
    this.metricValue = metricValue;
  }

  public MetricType getMetricType() {
    return metricType;
  }

  public void setMetricType(MetricType metricType) {
    this.metricType = metricType;
  }
}

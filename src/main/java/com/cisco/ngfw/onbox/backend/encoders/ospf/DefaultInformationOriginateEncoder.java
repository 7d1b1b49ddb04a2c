/*
 * Builds the default-information-originate settings only when reading
 * "/defaultInformationOriginate" succeeds. It combines the "always" flag, an optional route map
 * and a route metric from a RouteMetricEncoder bound to the metric qualifier.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.ospf.DefaultInformationOriginate;

import org.springframework.stereotype.Component;

/**
 * Default information originate encoder for handling OSPF configuration
 */
@Component
public class DefaultInformationOriginateEncoder extends BaseEncoder<DefaultInformationOriginate> {

  /**
   * Created here rather than injected, with the same qualifier given for both constructor
   * arguments; the setter below can replace it.
   */
  private RouteMetricEncoder routeMetricEncoder = new RouteMetricEncoder(
      "/defaultInformationOriginateMetric",
      "/defaultInformationOriginateMetric");

  @Override
  public DefaultInformationOriginate encode(SmartCLIReader reader) {

    if (reader.read("/defaultInformationOriginate")) {
      DefaultInformationOriginate dio = new DefaultInformationOriginate();
      // The flag is true exactly when a "/defaultInformationOriginateAlways" record is available.
      dio.setAlways(reader.hasNext("/defaultInformationOriginateAlways"));
      dio.setRouteMap(
          reader.getEntityValue(RouteMap.class, "/defaultInformationOriginateRoutemap", "route-map"));
      dio.setRouteMetric(routeMetricEncoder.encode(reader));
      return dio;
    }

    // Null tells callers that the feature is not configured.
    return null;
  }

  /**
   * Replaces the metric encoder used by later encode calls.
   */
  public void setRouteMetricEncoder(RouteMetricEncoder routeMetricEncoder) {
    this.routeMetricEncoder = routeMetricEncoder;
  }
}

/*
 * Reads a route metric value and metric type from qualifiers fixed at construction, passing a
 * fresh RouteMetric's current values to the reader as fallbacks. It is not a Spring component, and
 * the NSSA and redistribute encoders construct their own instances.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.MetricType;
import com.cisco.ngfw.onbox.models.routing.ospf.RouteMetric;

public class RouteMetricEncoder extends BaseEncoder<RouteMetric> {
    private String metricValueQualifier;
    private String metricTypeQualifier;

    public RouteMetricEncoder(final String valueQualifier, final String typeQualfier) {
        this.metricTypeQualifier = typeQualfier;
        this.metricValueQualifier = valueQualifier;
    }

    @Override
    public RouteMetric encode(final SmartCLIReader reader) {
        final RouteMetric routeMetric = new RouteMetric();
        // The value is read with getLongValue and the type with peekEnumValue; both callers shown
        // pass the same qualifier for each.
        routeMetric.setMetricValue(reader.getLongValue(metricValueQualifier, "metric-value",
                routeMetric.getMetricValue()));
        routeMetric.setMetricType(reader.peekEnumValue(MetricType.class, metricTypeQualifier, "metric-type-value",
                routeMetric.getMetricType()));
        return routeMetric;
    }
}

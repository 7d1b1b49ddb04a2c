/*
 * Writes a route metric's value and type into the writer, under qualifiers that the owning decoder
 * chooses when it builds this one. It is not a Spring component, so NssaDecoder and
 * OSPFRedistributeProtocolDecoder each create their own instances.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.RouteMetric;

public class RouteMetricDecoder extends BaseDecoder<RouteMetric> {
    private String metricValueQualifier;
    private String metricTypeQualifier;

    /**
     * The two qualifiers may be equal; every caller shown passes the same string for both.
     */
    public RouteMetricDecoder(String valueQualifier, String typeQualifier){
        metricValueQualifier  = valueQualifier;
        metricTypeQualifier   = typeQualifier;
    }

    @Override
    public void decode(RouteMetric routeMetric, SmartCLIWriter writer){
        // A null metric writes nothing, so the owners can pass an unset metric without checking
        // it.
        if(routeMetric != null) {
            writer.setValue(metricValueQualifier, "metric-value", routeMetric.getMetricValue());
            writer.setValue(metricTypeQualifier, "metric-type-value", routeMetric.getMetricType());
        }
    }
}

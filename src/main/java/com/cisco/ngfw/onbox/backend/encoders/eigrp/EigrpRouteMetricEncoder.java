/*
 * Reads one EIGRP route metric from the reader under the qualifier given at construction, so one
 * class serves several metric entries.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRouteMetric;

public class EigrpRouteMetricEncoder extends BaseEncoder<EigrpRouteMetric> {
    private String metricTypeQualifier;

    public EigrpRouteMetricEncoder(String typeQualifier) {
        this.metricTypeQualifier = typeQualifier;
    }

    @Override
    public EigrpRouteMetric encode(SmartCLIReader reader) {
        EigrpRouteMetric routeMetric = new EigrpRouteMetric();

        // Bandwidth is read with getLongValue, while the remaining four fields use peek methods.
        // Delay is read as a long, and reliability, effective bandwidth and path MTU as integers.
        routeMetric.setBandwidth(reader.getLongValue(metricTypeQualifier, "bandwidth-metric"));
        routeMetric.setDelay(reader.peekLongValue(metricTypeQualifier, "delay-metric"));
        routeMetric.setReliability(reader.peekIntegerValue(metricTypeQualifier, "reliability-metric"));
        routeMetric.setEffectiveBandwidth(reader.peekIntegerValue(metricTypeQualifier, "effective-bandwidth"));
        routeMetric.setPathMTU(reader.peekIntegerValue(metricTypeQualifier, "path-MTU"));

        return routeMetric;
    }
}

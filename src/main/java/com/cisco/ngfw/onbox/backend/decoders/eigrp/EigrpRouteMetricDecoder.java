/*
 * Holds one SmartCLI qualifier and writes the five values of an EigrpRouteMetric under it, one
 * setValue call per key.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRouteMetric;

/**
 * Writes one EIGRP metric under the qualifier passed in, the reverse of EigrpRouteMetricEncoder.
 */
public class EigrpRouteMetricDecoder extends BaseDecoder<EigrpRouteMetric> {
  /**
   * Set once by the constructor; EigrpRedistributeProtocolDecoder creates one instance each for
   * the CSR, BO and ISIS metric qualifiers.
   */
  private String metricTypeQualifier;

  public EigrpRouteMetricDecoder(String typeQualifier) {
    this.metricTypeQualifier = typeQualifier;
  }

  @Override
  public void decode(EigrpRouteMetric routeMetric, SmartCLIWriter writer) {
    // A null metric writes nothing, so that qualifier stays unset for the entry.
    if (routeMetric != null) {
      writer.setValue(metricTypeQualifier, "bandwidth-metric", routeMetric.getBandwidth());
      writer.setValue(metricTypeQualifier, "delay-metric", routeMetric.getDelay());
      writer.setValue(metricTypeQualifier, "reliability-metric", routeMetric.getReliability());
      writer.setValue(metricTypeQualifier, "effective-bandwidth", routeMetric.getEffectiveBandwidth());
      writer.setValue(metricTypeQualifier, "path-MTU", routeMetric.getPathMTU());
    }
  }
}

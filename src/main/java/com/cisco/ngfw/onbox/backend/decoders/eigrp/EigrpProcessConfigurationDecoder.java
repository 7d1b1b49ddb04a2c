/*
 * Writes the optional EIGRP process configuration. When present, it marks the pseudo configuration
 * path as advanced, writes auto-summary, router id and the log-neighbor options directly, and
 * passes administrative distance, default route metric and stub options to sub-decoders; a null
 * configuration writes nothing at all.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpProcessConfiguration;

import org.springframework.stereotype.Component;

@Component
public class EigrpProcessConfigurationDecoder extends BaseDecoder<EigrpProcessConfiguration> {

  private EigrpAdministrativeDistanceDecoder administrativeDistanceDecoder;
  private EigrpRouteMetricDecoder routeMetricDecoder;
  private EigrpStubOptionDecoder stubOptionDecoder;

  /**
   * The route metric decoder is not injected but built here with the fixed default route metric
   * path, while the other two decoders come in through the constructor.
   */
  public EigrpProcessConfigurationDecoder(EigrpAdministrativeDistanceDecoder administrativeDistanceDecoder,
                              EigrpStubOptionDecoder stubOptionDecoder) {
    this.administrativeDistanceDecoder = administrativeDistanceDecoder;
    this.routeMetricDecoder = new EigrpRouteMetricDecoder("/defaultRouteMetric");
    this.stubOptionDecoder = stubOptionDecoder;
  }

  @Override
  public void decode(EigrpProcessConfiguration processConfiguration, SmartCLIWriter writer) {
    if(processConfiguration != null) {
      writer.setValue("/pseudoEigrpConfiguration", "configuration", "advanced");
      writer.enableIfTrue(processConfiguration.getAutoSummary(), "/autoSummary");
      writer.setValue("/routerId", "router-id", processConfiguration.getRouterId());
      this.administrativeDistanceDecoder.decode(processConfiguration.getAdministrativeDistance(), writer);
      this.routeMetricDecoder.decode(processConfiguration.getRouteMetric(), writer);

      writer.enableIfTrue(processConfiguration.getLogNeighborChanges(), "/logNeighborChanges");
      // A warning interval of zero counts as unset, and no interval value is written for it.
      if(processConfiguration.getLogNeighborWarningInterval() != 0) {
        writer.setValue("/logNeighborWarningInterval", "log-neighbor-interval", processConfiguration.getLogNeighborWarningInterval());
      }

      this.stubOptionDecoder.decode(processConfiguration.getStub(), writer);
    }
  }
}

/*
 * Reads the EIGRP process-wide settings, all gated on reader.read for "/pseudoEigrpConfiguration".
 * When that call returns false, the returned model holds only constructor defaults. Inside the
 * gate it reads flags and values directly. It delegates administrative distance, default route
 * metric and stub options to sub-encoders that share the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpProcessConfiguration;

import org.springframework.stereotype.Component;

@Component
public class EigrpProcessConfigurationEncoder extends BaseEncoder<EigrpProcessConfiguration> {

    /**
     * The distance and stub encoders come from the constructor. The metric encoder is built there
     * with the "/defaultRouteMetric" qualifier instead of being injected.
     */
    private EigrpAdministrativeDistanceEncoder administrativeDistanceEncoder;
    private EigrpRouteMetricEncoder routeMetricEncoder;
    private EigrpStubOptionEncoder stubOptionEncoder;

    public EigrpProcessConfigurationEncoder(EigrpAdministrativeDistanceEncoder administrativeDistanceEncoder, EigrpStubOptionEncoder stubOptionEncoder) {
        this.administrativeDistanceEncoder = administrativeDistanceEncoder;
        this.routeMetricEncoder = new EigrpRouteMetricEncoder("/defaultRouteMetric");
        this.stubOptionEncoder = stubOptionEncoder;
    }

    @Override
    public EigrpProcessConfiguration encode(SmartCLIReader reader) {

        EigrpProcessConfiguration eigrpProcessConfiguration = new EigrpProcessConfiguration();
        if (reader.read("/pseudoEigrpConfiguration")) {

            // Auto-summary and log-neighbor-changes are presence flags, true only when their
            // entries exist.
            eigrpProcessConfiguration.setAutoSummary(reader.hasNext("/autoSummary"));
            eigrpProcessConfiguration.setRouterId(reader.getValue("/routerId", "router-id"));
            eigrpProcessConfiguration.setAdministrativeDistance(administrativeDistanceEncoder.encode(reader));
            eigrpProcessConfiguration.setRouteMetric(routeMetricEncoder.encode(reader));
            eigrpProcessConfiguration.setLogNeighborChanges(reader.hasNext("/logNeighborChanges"));

            // When the entry exists, the interval falls back to the model's current value. When it
            // is absent, the interval is set to 0, so inside this block the field is always set.
            if (reader.hasNext("/logNeighborWarningInterval")) {
                eigrpProcessConfiguration.setLogNeighborWarningInterval(reader.getIntegerValue("/logNeighborWarningInterval",
                        "log-neighbor-interval", eigrpProcessConfiguration.getLogNeighborWarningInterval()));
            } else {
                eigrpProcessConfiguration.setLogNeighborWarningInterval(0);
            }
            eigrpProcessConfiguration.setStub(stubOptionEncoder.encode(reader));
        }

        return eigrpProcessConfiguration;
    }
}

/*
 * Builds NSSA area options from two presence flags, /nssaNoRedistribution and /nssaNoSummary, plus
 * a route metric read from /nssaDefaultOriginate.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Nssa;

import org.springframework.stereotype.Component;

@Component
public class NssaEncoder extends BaseEncoder<Nssa> {
    private RouteMetricEncoder routeMetricEncoder;

    public NssaEncoder() {
        this.routeMetricEncoder = new RouteMetricEncoder("/nssaDefaultOriginate", "/nssaDefaultOriginate");
    }

    @Override
    public Nssa encode(final SmartCLIReader reader) {
        final Nssa nssa = new Nssa();
        nssa.setNoRedistribution(reader.hasNext("/nssaNoRedistribution"));
        nssa.setNoSummary(reader.hasNext("/nssaNoSummary"));
        nssa.setRouteMetric(routeMetricEncoder.encode(reader));
        return nssa;
    }
}

/*
 * Writes a not-so-stubby area: it enables the /nssa qualifier, writes the default-originate
 * metric, and adds the no-redistribution and no-summary flags. A null NSSA object writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Nssa;

import org.springframework.stereotype.Component;

@Component
public class NssaDecoder extends BaseDecoder<Nssa> {
    /**
     * Built here rather than injected, with the same qualifier for the metric value and the metric
     * type, so both land on /nssaDefaultOriginate.
     */
    private RouteMetricDecoder routeMetricDecoder = new RouteMetricDecoder("/nssaDefaultOriginate","/nssaDefaultOriginate");
    public NssaDecoder(){
        super();
    }

    @Override
    public void decode(Nssa nssa, SmartCLIWriter writer){
        if(nssa != null){
            writer.enable("/nssa");

            // The route metric decoder writes nothing when the metric is null.
            routeMetricDecoder.decode(nssa.getRouteMetric(),writer);

            writer.enableIfTrue(nssa.getNoRedistribution(),"/nssaNoRedistribution");
            writer.enableIfTrue(nssa.getNoSummary(),"/nssaNoSummary");
        }
    }
}

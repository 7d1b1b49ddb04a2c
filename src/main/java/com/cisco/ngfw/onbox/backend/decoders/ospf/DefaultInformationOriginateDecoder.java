/*
 * Writes the default-information-originate settings: a non-null value enables the base path, then
 * handles the always flag, the route map and the route metric, the metric going through its own
 * RouteMetricDecoder.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.DefaultInformationOriginate;

import org.springframework.stereotype.Component;

@Component
public class DefaultInformationOriginateDecoder extends BaseDecoder<DefaultInformationOriginate> {

    /**
     * Built here rather than injected, with the same path given for both constructor arguments;
     * setRouteMetricDecoder can replace it.
     */
    private RouteMetricDecoder routeMetricDecoder = new RouteMetricDecoder(
            "/defaultInformationOriginateMetric", "/defaultInformationOriginateMetric");
    
    @Override
    public void decode(DefaultInformationOriginate dio, SmartCLIWriter writer) {

        if (dio != null) {
            writer.enable("/defaultInformationOriginate");
            writer.enableIfTrue(dio.getAlways(), "/defaultInformationOriginateAlways");
            writer.setValue("/defaultInformationOriginateRoutemap", "route-map", dio.getRouteMap());
            routeMetricDecoder.decode(dio.getRouteMetric(), writer);
        }
    }

    public void setRouteMetricDecoder(RouteMetricDecoder routeMetricDecoder) {
        this.routeMetricDecoder = routeMetricDecoder;
    }

}

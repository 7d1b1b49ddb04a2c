/*
 * Holds shared redistribution logic. Subclasses supply the qualifier paths and a route-metric
 * decoder for the classful or classless case. decode(boolean, ...) then uses them to write the
 * tag, subnets, route map and metric, in that order. The two abstract decode hooks take the model
 * and writer without the flag, so each subclass picks its own variant.
 */
package com.cisco.ngfw.onbox.backend.decoders.common;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.ospf.RouteMetricDecoder;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;

public abstract class RedistributeProtocolDecoder extends BaseDecoder<RedistributeProtocol> {

    protected abstract void decodeClassfulProtocol(RedistributeProtocol redistributeProtocol, final SmartCLIWriter writer);

    protected abstract void decodeClasslessProtocol(RedistributeProtocol redistributeProtocol, final SmartCLIWriter writer);

    /**
     * Each getter receives the same classfulProtocol flag that decode was given, so a subclass can
     * return a different path for each protocol kind.
     */
    protected abstract String getTagQualifier(boolean classfulProtocol);

    protected abstract String getSubnetsQualifier(boolean classfulProtocol);

    protected abstract String getRouteMapQualifier(boolean classfulProtocol);

    protected abstract RouteMetricDecoder getRouteMetricDecoder(boolean classfulProtocol);

    /**
     * Only the model is null-checked. The qualifier getters and getRouteMetricDecoder must return
     * usable values for the given flag, because their results are passed straight to the writer or
     * called.
     */
    protected void decode(boolean classfulProtocol, RedistributeProtocol redistributeProtocol, final SmartCLIWriter writer) {
        if (redistributeProtocol != null) {
            writer.setValue(
                    getTagQualifier(classfulProtocol),
                    "tag-number",
                    redistributeProtocol.getTagNumber()
            );

            writer.enableIfTrue(
                    redistributeProtocol.getSubnets(),
                    getSubnetsQualifier(classfulProtocol)
            );

            writer.setValue(
                    getRouteMapQualifier(classfulProtocol),
                    "route-map",
                    redistributeProtocol.getRouteMap()
            );

            // The route metric is passed on whether or not it is null, so the metric decoder deals
            // with a missing metric itself.
            getRouteMetricDecoder(classfulProtocol).decode(
                    redistributeProtocol.getRouteMetric(),
                    writer
            );
        }
    }
}

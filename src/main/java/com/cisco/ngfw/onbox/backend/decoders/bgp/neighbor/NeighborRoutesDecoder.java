/*
 * Decodes a BGP neighbor's route options. It marks the neighbor-options pseudo entry with the
 * "routes" setting, then writes the advertisement interval and the remove-private-AS flag. It then
 * hands the advertise maps and the default-originate model to two injected decoders. Every
 * qualifier path comes from the context map, so the caller must fill each key used here. A null
 * model writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRoutes;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborRoutesDecoder extends BGPBaseDecoder<NeighborRoutes> {

    /**
     * Both sub-decoders are injected through the constructor. Each is called with the same context
     * and writer, after this class has written its own values.
     */
    private NeighborAdvertiseMapDecoder neighborAdvertiseMapDecoder;
    private NeighborDefaultOriginateDecoder neighborDefaultOriginateDecoder;

    @Autowired
    public NeighborRoutesDecoder(NeighborAdvertiseMapDecoder neighborAdvertiseMapDecoder,
                                 NeighborDefaultOriginateDecoder neighborDefaultOriginateDecoder) {
        this.neighborAdvertiseMapDecoder = neighborAdvertiseMapDecoder;
        this.neighborDefaultOriginateDecoder = neighborDefaultOriginateDecoder;
    }

    @Override
    public void decode(
            Map<String, String> qualifierContext,
            NeighborRoutes neighborRoutes,
            final SmartCLIWriter writer
    ) {
        if (neighborRoutes != null) {
            // duplicateLast is called on the options qualifier before its settings value is set to
            // "routes". The timers decoder uses the same two steps with "timers".
            writer.duplicateLast(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"));
            writer.setValue(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings", "routes");
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"), "value", neighborRoutes.getAdvertisementInterval());
            // enableIfTrue receives the model's flag, so the writer decides from that flag whether
            // to enable the remove-private-AS qualifier.
            writer.enableIfTrue(neighborRoutes.getRemovePrivateAs(), qualifierContext.get("bgpAfBaseNeighborRemovePrivateAsQualifier"));
            // Child models are passed on without a null check here. Handling of a missing child is
            // left to each sub-decoder.
            neighborAdvertiseMapDecoder.decode(qualifierContext, neighborRoutes.getNeighborAdvertiseMaps(), writer);
            neighborDefaultOriginateDecoder.decode(qualifierContext, neighborRoutes.getNeighborDefaultOriginate(), writer);
        }
    }
}

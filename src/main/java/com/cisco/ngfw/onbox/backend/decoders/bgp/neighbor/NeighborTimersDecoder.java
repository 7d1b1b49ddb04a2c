/*
 * Writes a BGP neighbor's timer settings. It marks the neighbor-options pseudo entry with the
 * "timers" setting, then sets the keepalive interval, hold time and minimum hold time under one
 * qualifier from the context map. A null model writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTimers;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborTimersDecoder extends BGPBaseDecoder<NeighborTimers> {

    @Override
    public void decode(
            Map<String, String> qualifierContext,
            NeighborTimers neighborTimers,
            final SmartCLIWriter writer
    ) {
        if (neighborTimers != null) {
            // duplicateLast runs on the pseudo options qualifier before its setting is written, in
            // the same step order as the routes decoder.
            writer.duplicateLast(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"));
            writer.setValue(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings", "timers");
            // All three timer values are looked up under the min-hold-time key, so they land as
            // separate fields of one qualifier path.
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"), "keepalive-interval", neighborTimers.getKeepAliveInterval());
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"), "hold-time", neighborTimers.getHoldTime());
            writer.setValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"), "min-hold-time", neighborTimers.getMinimumHoldTime());
        }
    }
}

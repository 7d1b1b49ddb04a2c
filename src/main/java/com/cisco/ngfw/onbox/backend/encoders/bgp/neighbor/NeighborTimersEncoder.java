/*
 * Reads a neighbor timers line into NeighborTimers, returning null when the min-hold-time
 * qualifier has no next line.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTimers;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Encoder for BGP neighbor timers CLIs
 *
 */
@Component
public class NeighborTimersEncoder extends BGPBaseEncoder<NeighborTimers> {

    @Override
    public NeighborTimers encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"))) {
            NeighborTimers neighborTimers = new NeighborTimers();

            // All three reads use the same qualifier, keepalive-interval through getIntegerValue
            // first, then hold-time and min-hold-time through peekIntegerValue. Each passes, as
            // its third argument, the value a freshly built NeighborTimers holds for that field.
            neighborTimers.setKeepAliveInterval(reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"),
                "keepalive-interval", neighborTimers.getKeepAliveInterval()));

            neighborTimers.setHoldTime(reader.peekIntegerValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"),
                "hold-time", neighborTimers.getHoldTime()));

            neighborTimers.setMinimumHoldTime(reader.peekIntegerValue(qualifierContext.get("bgpAfBaseNeighborTimersMinHoldTimeQualifier"),
                "min-hold-time", neighborTimers.getMinimumHoldTime()));

            return neighborTimers;
        }

        // Null, not an empty object, marks an absent timers line.
        return null;

    }
}

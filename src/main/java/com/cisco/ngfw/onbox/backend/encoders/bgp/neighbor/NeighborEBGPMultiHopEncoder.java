/*
 * Builds the eBGP multi-hop settings of a BGP neighbor from two CLI entries, the hop-count entry
 * and the disable-connected-check entry, whose paths come from the qualifier context. If neither
 * entry is enabled, it returns null rather than an empty object.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborEBGPMultiHop;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborEBGPMultiHopEncoder extends BGPBaseEncoder<NeighborEBGPMultiHop> {

    @Override
    public NeighborEBGPMultiHop encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The object is created if either entry is enabled, so a neighbor with only the
        // connected-check entry still gets one, with the hop count left to whatever
        // getIntegerValue returns for an absent entry.
        if (reader.anyEnabled(qualifierContext.get("bgpAfBaseNeighborEbgpMultiHopCountQualifier"),
                qualifierContext.get("bgpAfBaseNeighborDisableConnectedCheckQualifier"))) {
            final NeighborEBGPMultiHop neighborEBGPMultiHop = new NeighborEBGPMultiHop();
            neighborEBGPMultiHop.setMaxHopCount(reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborEbgpMultiHopCountQualifier"),
                            "max-hop-count"));
            // Presence alone decides the flag: any remaining entry at the connected-check path
            // makes it true.
            neighborEBGPMultiHop.setDisableConnectedCheck(reader.hasNext(qualifierContext.get
                            ("bgpAfBaseNeighborDisableConnectedCheckQualifier")));
            return neighborEBGPMultiHop;
        }
        return null;
    }
}

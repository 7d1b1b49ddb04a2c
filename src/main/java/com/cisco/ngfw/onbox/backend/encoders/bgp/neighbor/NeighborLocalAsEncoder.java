/*
 * Reads a BGP neighbor's local-AS override: the local AS number and an optional option. It returns
 * null when the neighbor has no local-AS entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborLocalAs;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborLocalAsOption;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborLocalAsEncoder extends BGPBaseEncoder<NeighborLocalAs> {

    @Override
    public NeighborLocalAs encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The same qualifier path is used for the presence test and for both reads.
        if (reader.hasNext(qualifierContext.get("pseudoBgpAfBaseNeighborLocalAsQualifier"))) {
            final NeighborLocalAs neighborLocalAs = new NeighborLocalAs();
            neighborLocalAs.setLocalAsNumber(reader.getValue(qualifierContext.get("pseudoBgpAfBaseNeighborLocalAsQualifier"),
                    "local-as-number"));
            // The number is read with getValue and the option afterward with peekEnumValue, both
            // on the same local-AS entry.
            neighborLocalAs.setNeighborLocalAsOption(reader.peekEnumValue(NeighborLocalAsOption.class,
                    qualifierContext.get("pseudoBgpAfBaseNeighborLocalAsQualifier"), "options"));
            return neighborLocalAs;
        }
        return null;
    }
}

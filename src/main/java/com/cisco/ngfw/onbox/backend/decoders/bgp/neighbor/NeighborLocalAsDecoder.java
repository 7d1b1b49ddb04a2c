/*
 * Writes a neighbor's local-AS migration settings. It adds a remote-AS options entry marked
 * 'migration', writes the local AS number and the option under one pseudo path, then writes the
 * local AS number again under whichever of four qualifier paths matches the option. Every path
 * comes from the qualifier map.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborLocalAs;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborLocalAsOption;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborLocalAsDecoder extends BGPBaseDecoder<NeighborLocalAs> {

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborLocalAs neighborLocalAs, SmartCLIWriter smartCLIWriter) {
        // A null model writes nothing.
        if (neighborLocalAs != null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"));
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"),
                    "settings", "migration");
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborLocalAsQualifier"),
                    "local-as-number", neighborLocalAs.getLocalAsNumber());
            NeighborLocalAsOption option = neighborLocalAs.getNeighborLocalAsOption();
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborLocalAsQualifier"),
                    "options", option);

            // The option must be non-null: switching on a null enum throws NullPointerException,
            // after the 'options' value has already been written. Example: REPLACE_AS with local
            // AS 65001 writes 65001 under the pseudo path and under the replace-as path only. An
            // option outside these four cases adds no second value.
            switch (option) {
                case NONE:
                    smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborLocalAsQualifier"),
                            "local-as-number", neighborLocalAs.getLocalAsNumber());
                    break;
                case NO_PREPEND:
                    smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborLocalAsNoPrependQualifier"),
                            "local-as-number", neighborLocalAs.getLocalAsNumber());
                    break;
                case REPLACE_AS:
                    smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborLocalAsNoPrependReplaceAsQualifier"),
                            "local-as-number", neighborLocalAs.getLocalAsNumber());
                    break;
                case DUAL_AS:
                    smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborLocalAsNoPrependReplaceAsDualAsQualifier"),
                            "local-as-number", neighborLocalAs.getLocalAsNumber());
                    break;
            }
        }
    }
}

/*
 * Picks which hop setting a BGP neighbor uses and delegates the parsing. It reads the options
 * value of the hops entry and hands the same context and reader to the eBGP multi-hop or the
 * TTL-security encoder, whose results must be subtypes of NeighborHops to be returned here. With
 * no hops entry, or an option matching neither case, it returns null.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborHops;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborHopsEncoder extends BGPBaseEncoder<NeighborHops> {

    /**
     * Both delegates are injected through the constructor.
     */
    private NeighborEBGPMultiHopEncoder neighborEBGPMultiHopEncoder;
    private NeighborTTLSecurityHopEncoder neighborTTLSecurityHopEncoder;

    @Autowired
    public NeighborHopsEncoder(NeighborEBGPMultiHopEncoder neighborEBGPMultiHopEncoder,
                               NeighborTTLSecurityHopEncoder neighborTTLSecurityHopEncoder) {
        this.neighborEBGPMultiHopEncoder = neighborEBGPMultiHopEncoder;
        this.neighborTTLSecurityHopEncoder = neighborTTLSecurityHopEncoder;
    }

    @Override
    public NeighborHops encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        if (reader.hasNext(qualifierContext.get("pseudoBgpAfBaseNeighborHops"))) {
            // A switch on a String throws NullPointerException on null, so once hasNext is true
            // the options value must be present.
            switch(reader.getValue(qualifierContext.get("pseudoBgpAfBaseNeighborHops"), "options")) {
                case "ebgp-multihop": {
                    return neighborEBGPMultiHopEncoder.encode(qualifierContext, reader);
                }
                case "ttl-security-hop": {
                    return neighborTTLSecurityHopEncoder.encode(qualifierContext, reader);
                }
            }
        }
        // Reached both when there is no hops entry and when the option is neither "ebgp-multihop"
        // nor "ttl-security-hop".
        return null;
    }
}

/*
 * Writes a neighbor's hop settings by dispatching on the model's concrete type through
 * typedDecode, for either a TTL-security hop or an eBGP multihop model. Each when clause pairs a
 * class with a lambda that writes the hops 'options' value ('ttl-security-hop' or 'ebgp-multihop')
 * and with the sub-decoder for that type.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborEBGPMultiHop;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborHops;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTTLSecurityHop;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborHopsDecoder extends BGPBaseDecoder<NeighborHops> {

    /**
     * The two sub-decoders named in the when clauses, one for each hop model type; both are
     * injected through the constructor.
     */
    private NeighborTTLSecurityHopDecoder ttlSecurityHopDecoder;
    private NeighborEBGPMultiHopDecoder ebgpMultiHopDecoder;

    @Autowired
    public NeighborHopsDecoder(NeighborTTLSecurityHopDecoder ttlSecurityHopDecoder, NeighborEBGPMultiHopDecoder ebgpMultiHopDecoder) {
        this.ttlSecurityHopDecoder = ttlSecurityHopDecoder;
        this.ebgpMultiHopDecoder = ebgpMultiHopDecoder;
    }

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborHops hops, SmartCLIWriter smartCLIWriter) {
        // A null hops model writes nothing; both when clauses receive the same qualifier map, so
        // both sub-decoders look up their paths from it.
        if (hops != null) {
            typedDecode(hops, smartCLIWriter)
                .when(NeighborTTLSecurityHop.class,
                    () -> smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborHops"), "options", "ttl-security-hop"),
                    ttlSecurityHopDecoder::decode, qualifierContext)
                .when(NeighborEBGPMultiHop.class,
                    () -> smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborHops"), "options", "ebgp-multihop"),
                    ebgpMultiHopDecoder::decode, qualifierContext);
        }
    }
}

/*
 * Writes a BGP neighbor's advanced settings as two independent groups, each on its own pseudo
 * options entry marked "advanced". The first group holds the session settings: secret, hops,
 * version, transport connection mode and path MTU discovery. The second holds the activate
 * settings: send-community, weight and next-hop-self. A group is written only when at least one of
 * its fields is set. Qualifier names come from the caller's context map, and hops and path MTU
 * discovery are delegated to injected sub-decoders that get the same context and writer.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvanced;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborAdvancedDecoder extends BGPBaseDecoder<NeighborAdvanced> {

    /**
     * Sub-decoders injected through the constructor; they write the hops and path MTU discovery
     * parts of the first group.
     */
    private NeighborHopsDecoder neighborHopsDecoder;
    private NeighborTransportPathMTUDiscoveryDecoder transportPathMTUDiscoveryDecoder;

    @Autowired
    public NeighborAdvancedDecoder(NeighborHopsDecoder neighborHopsDecoder, NeighborTransportPathMTUDiscoveryDecoder transportPathMTUDiscoveryDecoder) {
        this.neighborHopsDecoder = neighborHopsDecoder;
        this.transportPathMTUDiscoveryDecoder = transportPathMTUDiscoveryDecoder;
    }

    @Override
    public void decode(Map<String, String> context, NeighborAdvanced neighborAdvanced, SmartCLIWriter writer) {
        // A null model writes nothing from either group.
        if (neighborAdvanced != null) {
            // Null checks on all five fields decide the first group; for example, if only a
            // version is set, the whole group is still written, with the other setValue calls
            // receiving null.
            if (Utils.anyNotNull(neighborAdvanced.getNeighborSecret(), neighborAdvanced.getNeighborHops(), neighborAdvanced.getNeighborVersion(),
                    neighborAdvanced.getNeighborTransportConnectionMode(), neighborAdvanced.getNeighborTransportPathMTUDiscovery())) {
                writer.duplicateLast(context.get("pseudoBgpAfBaseRemoteAsNeighborOptions"));
                writer.setValue(context.get("pseudoBgpAfBaseRemoteAsNeighborOptions"), "settings", "advanced");
                writer.setValue(context.get("bgpAfBaseNeighborPasswordQualifier"), "secret", neighborAdvanced.getNeighborSecret());
                neighborHopsDecoder.decode(context, neighborAdvanced.getNeighborHops(), writer);
                writer.setValue(context.get("bgpAfBaseNeighborVersionQualifier"), "version-number", neighborAdvanced.getNeighborVersion());
                writer.setValue(context.get("bgpAfBaseNeighborTransportConnectionModeQualifier"), "options", neighborAdvanced.getNeighborTransportConnectionMode());
                transportPathMTUDiscoveryDecoder.decode(context, neighborAdvanced.getNeighborTransportPathMTUDiscovery(), writer);
            }
            // Send-community and next-hop-self are tested with anyPresent and weight with a plain
            // null check; any one of them opens the second group.
            if (Utils.anyPresent(neighborAdvanced.getSendCommunity(), neighborAdvanced.getNextHopSelf()) || neighborAdvanced.getNeighborWeight() != null) {
                writer.duplicateLast(context.get("pseudoBgpAfBaseActivateNeighborOptions"));
                writer.setValue(context.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings", "advanced");
                // The two flags go through enableIfTrue, while the weight is written as a value
                // even when it is null.
                writer.enableIfTrue(neighborAdvanced.getSendCommunity(), context.get("bgpAfBaseNeighborSendCommunityQualifier"));
                writer.setValue(context.get("bgpAfBaseNeighborWeightQualifier"), "value", neighborAdvanced.getNeighborWeight());
                writer.enableIfTrue(neighborAdvanced.getNextHopSelf(), context.get("bgpAfBaseNeighborNextHopSelfQualifier"));
            }
        }
    }

}

/*
 * Fills a NeighborAdvanced model for a BGP neighbor from a SmartCLIReader, looking up every
 * qualifier by name in the qualifierContext map. The two-argument encode handles the remote-as
 * "advanced" section: secret, hops, version, transport connection mode and path MTU discovery,
 * with hops and MTU discovery delegated to injected encoders. The three-argument encode adds
 * send-community, weight and next-hop-self to an object that may already hold those values. This
 * is how NeighborBaseEncoder merges its two "advanced" sections.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvanced;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTransportConnectionMode;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborAdvancedEncoder extends BGPBaseEncoder<NeighborAdvanced> {

    /**
     * Injected part encoders; each receives the same qualifierContext and reader as this encoder.
     */
    private NeighborHopsEncoder neighborHopsEncoder;
    private NeighborTransportPathMTUDiscoveryEncoder neighborTransportPathMTUDiscoveryEncoder;

    @Autowired
    public NeighborAdvancedEncoder(NeighborHopsEncoder neighborHopsEncoder,
                                   NeighborTransportPathMTUDiscoveryEncoder neighborTransportPathMTUDiscoveryEncoder) {
        this.neighborHopsEncoder = neighborHopsEncoder;
        this.neighborTransportPathMTUDiscoveryEncoder = neighborTransportPathMTUDiscoveryEncoder;
    }

    @Override
    public NeighborAdvanced encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        NeighborAdvanced neighborAdvanced = new NeighborAdvanced();

        neighborAdvanced.setNeighborSecret(reader.getEntityValue(Secret.class, qualifierContext.get("bgpAfBaseNeighborPasswordQualifier"),"secret"));
        neighborAdvanced.setNeighborHops(neighborHopsEncoder.encode(qualifierContext,reader));
        neighborAdvanced.setNeighborVersion(reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborVersionQualifier"),"version-number"));

        // The connection mode is set only when its qualifier is next; otherwise that field is left
        // as the new object holds it.
        if(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborTransportConnectionModeQualifier"))){
            neighborAdvanced.setNeighborTransportConnectionMode(reader.peekEnumValue(NeighborTransportConnectionMode.class,
                    qualifierContext.get("bgpAfBaseNeighborTransportConnectionModeQualifier"),"options"));
        }

        neighborAdvanced.setNeighborTransportPathMTUDiscovery(neighborTransportPathMTUDiscoveryEncoder.encode(qualifierContext,reader));
        return neighborAdvanced;
    }

    public NeighborAdvanced encode(Map<String, String> qualifierContext, SmartCLIReader reader, NeighborAdvanced neighborAdvanced) {
        // A null argument starts a new object. A non-null one is updated in place and returned,
        // keeping the values the other encode set.
        neighborAdvanced = Optional.ofNullable(neighborAdvanced).orElse(new NeighborAdvanced());
        // Send-community and next-hop-self are flags: each is true only when hasNext reports its
        // qualifier.
        neighborAdvanced.setSendCommunity(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborSendCommunityQualifier")));
        neighborAdvanced.setNeighborWeight(reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborWeightQualifier"),"value"));
        neighborAdvanced.setNextHopSelf(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborNextHopSelfQualifier")));
        return neighborAdvanced;
    }

}

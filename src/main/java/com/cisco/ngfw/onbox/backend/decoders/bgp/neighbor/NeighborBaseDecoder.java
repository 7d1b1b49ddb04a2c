/*
 * Base decoder for BGP neighbor types: it enables the neighbor's remote-as qualifier, writes
 * activation, and then passes each neighbor section to an injected sub-decoder. Every section
 * shares the caller's context map, which supplies the qualifier names, and the same writer.
 * Subclasses fix the neighbor model type through T.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class NeighborBaseDecoder<T extends NeighborBase> extends BGPBaseDecoder<T> {

    /**
     * Sub-decoders for the five neighbor sections, injected through the constructor.
     */
    private NeighborGeneralDecoder neighborGeneralDecoder;
    private NeighborAdvancedDecoder neighborAdvancedDecoder;
    private NeighborLocalAsDecoder neighborLocalAsDecoder;
    private NeighborTimersDecoder neighborTimersDecoder;
    private NeighborRoutesDecoder neighborRoutesDecoder;

    @Autowired
    public NeighborBaseDecoder(NeighborGeneralDecoder neighborGeneralDecoder, NeighborAdvancedDecoder neighborAdvancedDecoder,
                               NeighborLocalAsDecoder neighborLocalAsDecoder, NeighborTimersDecoder neighborTimersDecoder,
                               NeighborRoutesDecoder neighborRoutesDecoder) {
        this.neighborGeneralDecoder = neighborGeneralDecoder;
        this.neighborAdvancedDecoder = neighborAdvancedDecoder;
        this.neighborLocalAsDecoder = neighborLocalAsDecoder;
        this.neighborTimersDecoder = neighborTimersDecoder;
        this.neighborRoutesDecoder = neighborRoutesDecoder;
    }

    @Override
    public void decode(Map<String, String> context, T neighborBase, SmartCLIWriter writer) {
        // Runs for every neighbor before any other write; the neighbor model must not be null,
        // since it is read right after.
        writer.enable(context.get("bgpAfBaseNeighborRemoteAsQualifier"));

        // Only a true activate flag writes anything: activate-options becomes "properties" and the
        // activate qualifier is enabled, while false leaves both untouched.
        if (neighborBase.getActivate()) {
            writer.setValue(context.get("pseudoBgpAfBaseNeighborActivateQualifier"), "activate-options", "properties");
            writer.enableIfTrue(neighborBase.getActivate(), context.get("bgpAfBaseNeighborActivateQualifier"));
        }

        // Sections are written in the order general, local AS, routes, timers, advanced; each
        // sub-decoder gets its section as is, and the advanced decoder writes nothing when its
        // section is null.
        neighborGeneralDecoder.decode(context, neighborBase.getNeighborGeneral(), writer);
        neighborLocalAsDecoder.decode(context, neighborBase.getNeighborLocalAs(), writer);
        neighborRoutesDecoder.decode(context, neighborBase.getNeighborRoutes(), writer);
        neighborTimersDecoder.decode(context, neighborBase.getNeighborTimers(), writer);
        neighborAdvancedDecoder.decode(context, neighborBase.getNeighborAdvanced(), writer);
    }
}

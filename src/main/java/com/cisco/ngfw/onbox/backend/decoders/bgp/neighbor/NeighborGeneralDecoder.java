/*
 * Writes a neighbor's general settings: it marks the remote-AS options entry as 'general', writes
 * the description, enables shutdown through enableIfTrue, and then hands the nested fall-over
 * model to NeighborFallOverBFDDecoder with the same qualifier map and writer. Every path is looked
 * up from the qualifier map.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborGeneral;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborGeneralDecoder extends BGPBaseDecoder<NeighborGeneral> {

    /**
     * Injected through the constructor; it is given the fall-over sub-model and writes nothing
     * when that model is null or its flag is false.
     */
    private NeighborFallOverBFDDecoder neighborFallOverBFDDecoder;

    @Autowired
    public NeighborGeneralDecoder(NeighborFallOverBFDDecoder neighborFallOverBFDDecoder) {
        this.neighborFallOverBFDDecoder = neighborFallOverBFDDecoder;
    }

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborGeneral neighborGeneral, SmartCLIWriter smartCLIWriter) {
        if (neighborGeneral != null) {
            // A null general model writes nothing, not even the 'general' options entry.
            smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"));
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"), "settings", "general");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborDescriptionQualifier"), "description", neighborGeneral.getDescription());
            smartCLIWriter.enableIfTrue(neighborGeneral.getShutdown(), qualifierContext.get("bgpAfBaseNeighborShutdownQualifier"));
            neighborFallOverBFDDecoder.decode(qualifierContext, neighborGeneral.getFallOverBFD(), smartCLIWriter);
        }
    }
}

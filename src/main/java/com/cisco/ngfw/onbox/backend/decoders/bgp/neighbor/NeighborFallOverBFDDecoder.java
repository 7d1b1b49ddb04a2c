/*
 * Turns on BFD fall-over for a neighbor and writes its option, under the path the qualifier map
 * gives for the fall-over key.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFallOverBFD;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborFallOverBFDDecoder extends BGPBaseDecoder<NeighborFallOverBFD> {

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborFallOverBFD neighborFallOverBFD, SmartCLIWriter smartCLIWriter) {
        // Nothing is written when the model is null or its fall-over flag is false; enable is
        // called before the options value on the same path.
        if (neighborFallOverBFD != null && neighborFallOverBFD.getFallOverBFD()) {
            smartCLIWriter.enable(qualifierContext.get("bgpAfBaseNeighborFallOverQualifier"));
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborFallOverQualifier"), "options", neighborFallOverBFD.getNeighborFallOverBFDOption());
        }
    }
}

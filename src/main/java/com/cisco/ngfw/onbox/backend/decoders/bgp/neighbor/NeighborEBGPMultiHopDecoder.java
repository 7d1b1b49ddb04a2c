/*
 * Writes eBGP multihop settings for a neighbor: the maximum hop count under one qualifier path
 * and, through enableIfTrue, the disable-connected-check flag under another.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborEBGPMultiHop;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborEBGPMultiHopDecoder extends BGPBaseDecoder<NeighborEBGPMultiHop> {

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborEBGPMultiHop neighborEBGPMultiHop, SmartCLIWriter smartCLIWriter) {
        // Both paths are looked up in the caller's qualifier map rather than fixed here, and the
        // model is dereferenced without a null check, so callers must pass it non-null.
        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborEbgpMultiHopCountQualifier"), "max-hop-count", neighborEBGPMultiHop.getMaxHopCount());
        smartCLIWriter.enableIfTrue(neighborEBGPMultiHop.getDisableConnectedCheck(), qualifierContext.get("bgpAfBaseNeighborDisableConnectedCheckQualifier"));
    }
}

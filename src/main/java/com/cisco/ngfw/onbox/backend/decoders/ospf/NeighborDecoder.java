/*
 * Adds one neighbor entry per call, holding the neighbor's IP address and interface; a null
 * neighbor writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;

import org.springframework.stereotype.Component;

@Component
public class NeighborDecoder extends BaseDecoder<Neighbor> {

    @Override
    public void decode(Neighbor neighbor, SmartCLIWriter writer){
        if(neighbor != null) {
            // duplicateLast runs before both setValue calls on the same qualifier; keep that order
            // when adding neighbor fields.
            writer.duplicateLast("/neighborInterface");
            writer.setValue("/neighborInterface","ip-address",neighbor.getIpAddress());
            writer.setValue("/neighborInterface","interface",neighbor.getNeighborInterface());
        }
    }
}

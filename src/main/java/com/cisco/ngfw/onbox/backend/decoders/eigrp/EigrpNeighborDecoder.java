/*
 * Writes one EIGRP neighbor by calling duplicateLast on the neighbor path and then setting its IP
 * address and interface there; a null neighbor writes nothing and makes no duplicateLast call.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpNeighbor;

import org.springframework.stereotype.Component;

@Component
public class EigrpNeighborDecoder extends BaseDecoder<EigrpNeighbor> {
  @Override
  public void decode(EigrpNeighbor neighbor, SmartCLIWriter writer) {
    if(neighbor != null) {
      writer.duplicateLast("/neighborRouter");
      writer.setValue("/neighborRouter", "ip-address", neighbor.getIpAddress());
      writer.setValue("/neighborRouter", "interface", neighbor.getNeighborInterface());
    }
  }
}

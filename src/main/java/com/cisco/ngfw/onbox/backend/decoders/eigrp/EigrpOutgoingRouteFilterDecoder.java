/*
 * Writes one outgoing route filter to one of four path families, chosen in order. With no
 * interface and no protocol it uses the global outbound path; with an interface it uses the
 * per-interface path, even if a protocol is also set; otherwise the protocol picks the path.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class EigrpOutgoingRouteFilterDecoder extends BaseDecoder<EigrpOutgoingRouteFilter> {
  @Override
  public void decode(EigrpOutgoingRouteFilter outgoingRouteFilter, SmartCLIWriter writer) {
    if ((null == outgoingRouteFilter.getOutInterface())
            && (null == outgoingRouteFilter.getProtocol())) {
      writer.setValue("/distributeListOut", "acl", outgoingRouteFilter.getDistributeAccessList());
      return;
    }
    if (null != outgoingRouteFilter.getOutInterface()) {
      writer.duplicateLast("/distributeListOutInterface");
      writer.setValue("/distributeListOutInterface", "acl", outgoingRouteFilter.getDistributeAccessList());
      writer.setValue("/distributeListOutInterface", "interface", outgoingRouteFilter.getOutInterface());
      return;
    }

    // RIP, connected and static filters carry only the ACL and protocol, while OSPF and BGP also
    // carry the process id as identifier. A protocol outside these five cases writes nothing, and
    // each branch calls duplicateLast before setting its values.
    switch (outgoingRouteFilter.getProtocol()) {
      case RIP:
      case CONNECTED:
      case STATIC:
        writer.duplicateLast("/distributeListOutProtocolCSR");
        writer.setValue("/distributeListOutProtocolCSR", "acl", outgoingRouteFilter.getDistributeAccessList());
        writer.setValue("/distributeListOutProtocolCSR", "protocol", outgoingRouteFilter.getProtocol());
        break;
      case OSPF:
      case BGP:
        writer.duplicateLast("/distributeListOutProtocolBO");
        writer.setValue("/distributeListOutProtocolBO", "acl", outgoingRouteFilter.getDistributeAccessList());
        writer.setValue("/distributeListOutProtocolBO", "protocol", outgoingRouteFilter.getProtocol());
        writer.setValue("/distributeListOutProtocolBO", "identifier", outgoingRouteFilter.getProcessId());
        break;
    }
  }
}

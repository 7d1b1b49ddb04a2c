/*
 * Writes one incoming route filter. Without an interface, its ACL goes to the global inbound
 * distribute-list path and the method returns; with an interface, duplicateLast runs on the
 * per-interface path before the ACL and interface are set there.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpIncomingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class EigrpIncomingRouteFilterDecoder extends BaseDecoder<EigrpIncomingRouteFilter> {
  @Override
  public void decode(EigrpIncomingRouteFilter incomingRouteFilter, SmartCLIWriter writer) {
    if (null == incomingRouteFilter.getInInterface()) {
      writer.setValue("/distributeListIn", "acl", incomingRouteFilter.getDistributeAccessList());
      return;
    }
    writer.duplicateLast("/distributeListInInterface");
    writer.setValue("/distributeListInInterface", "acl", incomingRouteFilter.getDistributeAccessList());
    writer.setValue("/distributeListInInterface", "interface", incomingRouteFilter.getInInterface());
  }

}

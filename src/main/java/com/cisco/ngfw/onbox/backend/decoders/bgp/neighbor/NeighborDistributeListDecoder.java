/*
 * Writes one neighbor distribute-list entry to the CLI writer under a fixed IPv4 address-family
 * path, taking the access-list name and the filter update action from the model.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborDistributeList;

import org.springframework.stereotype.Component;

@Component
public class NeighborDistributeListDecoder extends BaseDecoder<NeighborDistributeList> {
    @Override
    public void decode(NeighborDistributeList neighborDistributeList, SmartCLIWriter writer) {
        if (neighborDistributeList != null) {
            // duplicateLast runs on the path before both setValue calls on that same path; a null
            // model writes nothing.
            writer.duplicateLast("/bgpAddressFamilyIpv4NeighborDistributeList");
            writer.setValue("/bgpAddressFamilyIpv4NeighborDistributeList", "acl", neighborDistributeList.getAccessListName());
            writer.setValue("/bgpAddressFamilyIpv4NeighborDistributeList", "options", neighborDistributeList.getFilterUpdateAction());
        }
    }
}

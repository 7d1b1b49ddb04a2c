/*
 * Builds NeighborDistributeList models from "/bgpAddressFamilyIpv4NeighborDistributeList" nodes,
 * reading the access list from "acl" and the filter direction from "options". encodeAll collects
 * one per matching node. The qualifier is fixed to the IPv4 address family rather than taken from
 * a context map.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborDistributeList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NeighborDistributeListEncoder extends BaseEncoder<NeighborDistributeList> {

    @Override
    public NeighborDistributeList encode(SmartCLIReader reader) {
        NeighborDistributeList neighborDistributeList = new NeighborDistributeList();
        // The access list is read as a StandardAccessList entity; the direction then comes from
        // the same node.
        neighborDistributeList.setAccessListName(reader.getEntityValue(StandardAccessList.class,"/bgpAddressFamilyIpv4NeighborDistributeList","acl"));
        neighborDistributeList.setFilterUpdateAction(reader.peekEnumValue(FilterDirection.class,"/bgpAddressFamilyIpv4NeighborDistributeList","options"));
        return neighborDistributeList;
    }

    @Override
    public List<NeighborDistributeList> encodeAll(SmartCLIReader reader) {
        List<NeighborDistributeList> distributeLists = new ArrayList<>();

        // The loop relies on encode advancing the reader, and no matching node gives an empty
        // list.
        while (reader.hasNext("/bgpAddressFamilyIpv4NeighborDistributeList")) {
            distributeLists.add(encode(reader));
        }
        return distributeLists;
    }

}

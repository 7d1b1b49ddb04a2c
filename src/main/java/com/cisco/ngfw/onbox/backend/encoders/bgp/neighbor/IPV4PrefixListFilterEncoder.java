/*
 * Builds the list of IPv4 BGP neighbor prefix-list filters from a SmartCLIReader, one
 * IPV4PrefixListFilter per "/bgpAddressFamilyIpv4NeighborPrefixList" node. encodeAll calls encode
 * for as long as such a node is next.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV4PrefixListFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IPV4PrefixListFilterEncoder extends BaseEncoder<IPV4PrefixListFilter> {

    @Override
    public IPV4PrefixListFilter encode(SmartCLIReader reader) {
        IPV4PrefixListFilter ipv4PrefixListFilter = new IPV4PrefixListFilter();
        // The direction comes from the node's "options" field as a FilterDirection, and the prefix
        // list from its "prefix-list" field, both on the same node.
        ipv4PrefixListFilter.setFilterDirection(reader.getEnumValue(FilterDirection.class,"/bgpAddressFamilyIpv4NeighborPrefixList","options"));
        ipv4PrefixListFilter.setPrefixList(reader.peekEntityValue(IPV4PrefixList.class,"/bgpAddressFamilyIpv4NeighborPrefixList","prefix-list"));
        return ipv4PrefixListFilter;
    }

    @Override
    public List<IPV4PrefixListFilter> encodeAll(SmartCLIReader reader) {
        List<IPV4PrefixListFilter> ipv4PrefixListFilters = new ArrayList<>();
        // The loop ends only if encode moves the reader past the current node. An empty list is
        // returned when no node matches.
        while(reader.hasNext("/bgpAddressFamilyIpv4NeighborPrefixList")){
            ipv4PrefixListFilters.add(encode(reader));
        }
        return ipv4PrefixListFilters;
    }
}

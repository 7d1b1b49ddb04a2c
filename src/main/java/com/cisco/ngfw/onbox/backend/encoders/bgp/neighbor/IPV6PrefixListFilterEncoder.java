/*
 * Same flow as the IPv4 variant, but for "/bgpAddressFamilyIpv6NeighborPrefixList" nodes:
 * encodeAll repeatedly calls encode, and each call yields one IPV6PrefixListFilter.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.prefixfilter.IPV6PrefixListFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IPV6PrefixListFilterEncoder extends BaseEncoder<IPV6PrefixListFilter> {

    @Override
    public IPV6PrefixListFilter encode(SmartCLIReader reader) {
        IPV6PrefixListFilter ipv6PrefixListFilter = new IPV6PrefixListFilter();
        // "options" is read as the FilterDirection, then the IPV6PrefixList entity is read from
        // "prefix-list" on the same qualifier.
        ipv6PrefixListFilter.setFilterDirection(reader.getEnumValue(FilterDirection.class,"/bgpAddressFamilyIpv6NeighborPrefixList","options"));
        ipv6PrefixListFilter.setPrefixList(reader.peekEntityValue(IPV6PrefixList.class,"/bgpAddressFamilyIpv6NeighborPrefixList","prefix-list"));
        return ipv6PrefixListFilter;
    }

    @Override
    public List<IPV6PrefixListFilter> encodeAll(SmartCLIReader reader) {
        List<IPV6PrefixListFilter> ipv6PrefixListFilters = new ArrayList<>();

        // Termination depends on encode advancing the reader past each matching node. If none is
        // next, the result is empty.
        while(reader.hasNext("/bgpAddressFamilyIpv6NeighborPrefixList")){
            ipv6PrefixListFilters.add(encode(reader));
        }

        return ipv6PrefixListFilters;
    }
}

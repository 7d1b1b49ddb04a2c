/*
 * Builds outbound IPv4 distribute-list filters, each holding an access list, a filter protocol and
 * a process identifier read from one entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BGPOutgoingRouteFilterEncoder extends BaseEncoder<OutgoingRouteFilter> {

	@Override
	public List<OutgoingRouteFilter> encodeAll(SmartCLIReader reader) {
		
		List<OutgoingRouteFilter> outFilters = new ArrayList<>();
		// The two qualifiers are drained in this fixed order, so every CSR filter comes before
		// every EBO filter in the result, and each entry of either kind yields one
		// OutgoingRouteFilter.
		for (String qualifier : new String[] {"/bgpAddressFamilyIpv4DistributeListOutCSR", "/bgpAddressFamilyIpv4DistributeListOutEBO"}) {
			while (reader.hasNext(qualifier)) {
				OutgoingRouteFilter outFilter = new OutgoingRouteFilter();
				outFilter.setAccessList(reader.getEntityValue(StandardAccessList.class, qualifier, "acl"));
				outFilter.setProtocol(reader.peekEnumValue(FilterProtocol.class, qualifier, "protocol"));
				outFilter.setProcessId(reader.peekValue(qualifier, "identifier"));
				outFilters.add(outFilter);
			}
		}
		
		return outFilters;
	}
}

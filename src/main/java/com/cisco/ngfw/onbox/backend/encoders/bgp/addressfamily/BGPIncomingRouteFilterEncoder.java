/*
 * Turns one inbound IPv4 distribute-list entry into an IncomingRouteFilter holding the standard
 * access list read under acl; no protocol or process id is read for this direction.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class BGPIncomingRouteFilterEncoder extends BaseEncoder<IncomingRouteFilter> {

	@Override
	public IncomingRouteFilter encode(SmartCLIReader reader) {
		IncomingRouteFilter incomingFilter = new IncomingRouteFilter();
		incomingFilter.setAccessList(reader.getEntityValue(StandardAccessList.class, "/bgpAddressFamilyIpv4DistributeListIn", "acl"));
		return incomingFilter;
	}
}

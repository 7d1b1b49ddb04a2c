/*
 * Collects IPv4 BGP distribute lists by reading the direction of each pending distribute-list
 * entry and handing it to the incoming or outgoing filter encoder.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPDistributeListEncoder extends BaseEncoder<DistributeList> {

	private BGPIncomingRouteFilterEncoder bgpIncomingRouteFilterEncoder;
	private BGPOutgoingRouteFilterEncoder bgpOutgoingRouteFilterEncoder;

	@Autowired
	public BGPDistributeListEncoder(BGPIncomingRouteFilterEncoder bgpIncomingRouteFilterEncoder,
			BGPOutgoingRouteFilterEncoder bgpOutgoingRouteFilterEncoder) {
		this.bgpIncomingRouteFilterEncoder = bgpIncomingRouteFilterEncoder;
		this.bgpOutgoingRouteFilterEncoder = bgpOutgoingRouteFilterEncoder;
	}
	
	@Override
	public List<DistributeList> encodeAll(SmartCLIReader reader) {
		List<DistributeList> distributeLists = new ArrayList<>();
		while (reader.hasNext("/pseudoBgpAddressFamilyIpv4DistributeList")) {
			String direction = reader.getValue("/pseudoBgpAddressFamilyIpv4DistributeList", "direction");
			// Only the exact value in goes to the incoming encoder, which yields one filter. Any
			// other direction, null included, calls the outgoing encoder, which drains both
			// outbound qualifiers and may add several filters in one pass.
			if ("in".equals(direction)) {
				distributeLists.add(bgpIncomingRouteFilterEncoder.encode(reader));
			} else {
				distributeLists.addAll(bgpOutgoingRouteFilterEncoder.encodeAll(reader));
			}
		}
		
		return distributeLists;
	}
}

/*
 * Builds the IPv6 BGP network list from the reader. Each plain network entry, and then each
 * route-map entry, becomes its own AFIPv6Network holding the network object, prefix name and route
 * map read from that entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6Network;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AFIPv6NetworkEncoder extends BaseEncoder<AFIPv6Network> {

	/**
	 * Prefix name and route map are both peeked under the qualifier passed in, so the same method
	 * serves both kinds of entry.
	 */
	public AFIPv6Network encode(SmartCLIReader reader, String qualifier, NetworkObject networkObject) {
		
		AFIPv6Network afiPv6Network = new AFIPv6Network();
		afiPv6Network.setIpv6Network(networkObject);
		afiPv6Network.setPrefixName(reader.peekValue(qualifier, "prefix-name"));
		afiPv6Network.setRouteMap(reader.peekEntityValue(RouteMap.class, qualifier, "route-map"));
		
		return afiPv6Network;
	}

	@Override
	public List<AFIPv6Network> encodeAll(SmartCLIReader reader) {
		List<AFIPv6Network> afiPv6Networks = new ArrayList<>();
		while (reader.hasNext("/bgpAddressFamilyIpv6NetworkAddressFamily")) {
			afiPv6Networks.add(encode(reader, "/bgpAddressFamilyIpv6NetworkAddressFamily", reader.getEntityValue(NetworkObject.class, "/bgpAddressFamilyIpv6NetworkAddressFamily", "network-object")));
		}
		
		// Route-map entries are not matched by name against earlier ones; each adds a new element,
		// so the result size is the count of both entry kinds together.
		while (reader.hasNext("/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap")) {
			afiPv6Networks.add(encode(reader, "/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap", reader.getEntityValue(NetworkObject.class, "/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap", "network-object")));
		}
		
		return afiPv6Networks;
	}

}
